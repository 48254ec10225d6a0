package w2

// The structure list's name for Glide's request options.
typealias e_2 = com.bumptech.glide.request.RequestOptions
