/*
 * Enumerates modeling tools; ADDBEAM is its only constant.
 */
package model

enum class ModelingTool {
    ADDBEAM
}
