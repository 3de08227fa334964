package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The JSON mapper shared by the module: Jackson 3 with the Kotlin module, so data classes with defaults bind. */
object Json {
    /**
     * One mapper built once; Jackson mappers can be shared across threads after they are built.
     */
    val mapper: JsonMapper = JsonMapper.builder().addModule(kotlinModule()).build()
}
