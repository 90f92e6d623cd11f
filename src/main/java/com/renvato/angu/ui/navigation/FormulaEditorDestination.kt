/*
 * Shows the formula editor for a route, reading the optional formulaId argument and popping the
 * back stack when the editor asks to go back.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.formulas.FormulaEditorScreen
import com.renvato.angu.ui.formulas.FormulasViewModel

internal class FormulaEditorDestination(
    private val formulasVm: FormulasViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Bundle.getLong returns 0 when the key is absent, so a missing formulaId also ends as
        // null through the takeIf check. For example, 7 stays 7.
        FormulaEditorScreen(
            viewModel = formulasVm,
            // Non-positive ids mean no existing formula.
            formulaId = entry.arguments?.getLong("formulaId")?.takeIf { it > 0 },
            onBack = { nav.popBackStack() },
        )
    }
}
