package z1

// The structure list's name for Glide, which loads the screenshots.
typealias c_2 = com.bumptech.glide.Glide
