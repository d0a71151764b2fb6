package util

import java.util.UUID

/** A fresh file base name, unique for every call. */
fun randomName(): String = UUID.randomUUID().toString().replace("-", "")
