/*
 * A no-argument callback that pushes Screen.Tagged with the one-element list [t] onto nav.
 */
package com.syvefen.readersnotes.ui

internal class TagsScreenTagClick(
    private val nav: Nav,
    private val t: String
) : Function0<Unit> {
    override fun invoke() {
        nav.push(Screen.Tagged(listOf(t)))
    }
}
