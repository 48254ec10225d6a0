package f2

// The structure list's name for Glide's disk cache strategies.
typealias a_2 = com.bumptech.glide.load.engine.DiskCacheStrategy
