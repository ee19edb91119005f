/*
 * Timeline section models; every field is nullable and defaults to null when absent.
 */
package com.talvafen.commons.api.pojo.response.timeline

/**
 * A timeline section: the items it shows and its look.
 */
data class Section(
    val items: List<SectionItem>? = null,
    val config: SectionConfig? = null,
)

data class SectionItem(val target_id: Int? = null)

data class SectionConfig(val color: String? = null)
