/*
 * Shows the formula list and turns its create and edit actions into navigation pushes onto the
 * formula editor route, passing the view model straight through.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.ui.formulas.FormulaListScreen
import com.renvato.angu.ui.formulas.FormulasViewModel

@Composable
internal fun FormulasEntry(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    formulasVm: FormulasViewModel,
    nav: NavHostController,
) {
    // Keyed on nav so the lambdas stay the same across recompositions; -1 is the id sent for the
    // create action.
    val onCreate = remember(nav) { { nav.navigate("formulas/editor?formulaId=-1"); Unit } }
    val onEdit = remember(nav) { { id: Long -> nav.navigate("formulas/editor?formulaId=$id"); Unit } }
    FormulaListScreen(formulasVm, onCreate, onEdit)
}
