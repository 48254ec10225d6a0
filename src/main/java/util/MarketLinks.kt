package util

// The store links, under the name the profile list imports them by.
typealias MarketLinks = tools.MarketLinks
