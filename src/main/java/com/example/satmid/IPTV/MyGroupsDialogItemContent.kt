/*
 * Draws one row of a category list that lets the user pick a source category, as a composable
 * function object called with a lazy-list scope and an index. The row reads its category from
 * items by that index and compares its id with the id held in selectedSourceCategory, a state the
 * caller shares across all rows. A click writes the category into that state, so every row reading
 * it recomposes and the highlight moves to the clicked row.
 */
package com.example.satmid.IPTV

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** An item of the source category list in MyGroupsDialog. */
private class MyGroupsDialogItemContent(
    private val items: List<Category>,
    private val selectedSourceCategory: MutableState<Category?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
            val cat = items[index]

            // Selection is matched by id, so a different Category object with the same id still
            // highlights; a null selection highlights no row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (selectedSourceCategory.value?.id == cat.id)
                            PRO_SELECTED else Color.Transparent
                    )
                    .clickable { selectedSourceCategory.value = cat }
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Names longer than two lines are cut off with an ellipsis.
                Text(
                    text = cat.name,
                    color = if (selectedSourceCategory.value?.id == cat.id) ORANGE else Color.White,
                    fontWeight = if (selectedSourceCategory.value?.id == cat.id) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // A divider follows every row, the last one included.
            HorizontalDivider(color = Color(0xFF243039))
        }
    }
}
