package json

// The codec's names for org.json's document classes.
typealias JsonObject = org.json.JSONObject
typealias JsonArray = org.json.JSONArray
