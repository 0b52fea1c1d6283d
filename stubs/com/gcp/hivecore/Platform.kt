// Stands in for the maker's core library platform tag ("A" = Android).
package com.gcp.hivecore

object Platform {
    const val platform = "A"
}
