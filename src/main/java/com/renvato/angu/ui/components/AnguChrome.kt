/*
 * Supplies the shared app chrome: a blue top bar and a white bottom navigation bar whose tabs
 * change with the current route. A caller passes a route string to bottomNavSetForRoute to pick a
 * tab set. It passes the same route and that set to selectedBottomIdForRoute to get the
 * highlighted tab id. It then hands both, plus a selection callback, to AnguBottomBar, which
 * builds its tabs from bottomNavItems. Routes are matched by prefix or substring in a fixed order,
 * and the first matching branch decides the result.
 */
package com.renvato.angu.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Container colour of the top bar; AnguNavSelected below uses the same value, so selected tabs
 * match the top bar.
 */
val AnguTopBarBlue = Color(0xFF087BFF)
val AnguBottomBarDark = Color(0xFF0D2137)
val AnguNavSelected = Color(0xFF087BFF)
val AnguNavUnselected = Color(0xFF9E9E9E)
/**
 * Fill of the indicator drawn behind the selected bottom tab.
 */
val AnguNavIndicator = Color(0xFFE3F2FD)

// title and subtitle are accepted but the bar shows the fixed app title
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnguTopAppBar(
    title: String? = null,
    subtitle: String? = null,
    showBack: Boolean = false,
    onBack: (() -> Unit)? = null,
) {
    // The navigation slot shows the back button only when showBack is true and onBack is non-null;
    // if either is missing, the slot stays empty.
    TopAppBar(
        navigationIcon = {
            if (showBack && onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = null)
                }
            }
        },
        title = { Text("Angu") },
        actions = {},
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = AnguTopBarBlue,
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White,
            actionIconContentColor = Color.White,
        ),
    )
}

/**
 * Each value has a list in bottomNavItems and a branch in selectedBottomIdForRoute. Both are
 * exhaustive when expressions, so a new value will not compile until both are extended.
 */
enum class BottomNavSet { HomeMain, ProductsCatalog, MeasureFlow, OrdersFlow, DeliveryFlow, InstallFlow, StockFlow, SuppliersFlow, ReportsFlow, AiFlow }

/**
 * id is both what AnguBottomBar compares with selectedId and what it passes to onSelect. An item
 * with enabled false is drawn greyed and ignores taps.
 */
data class BottomNavItem(val id: String, val label: String, val icon: ImageVector, val enabled: Boolean = true)

/**
 * Builds a new list on each call. HomeMain has five items and every other set has three. Ids are
 * unique within a set, so at most one tab is highlighted. The same id can appear in several sets
 * with different icons, for example "stock" uses Store here and Inventory2 elsewhere.
 */
fun bottomNavItems(set: BottomNavSet): List<BottomNavItem> = when (set) {
    BottomNavSet.HomeMain -> listOf(
        BottomNavItem("home", "Home", Icons.Default.Home),
        BottomNavItem("customers", "Customers", Icons.Default.Person),
        BottomNavItem("orders", "Orders", Icons.Default.ShoppingCart),
        BottomNavItem("stock", "Stock", Icons.Default.Inventory2),
        BottomNavItem("more", "More", Icons.Default.MoreHoriz),
    )
    BottomNavSet.ProductsCatalog -> listOf(
        BottomNavItem("products", "Products", Icons.Default.Inventory2),
        BottomNavItem("formulas", "Formulas", Icons.Default.Build),
        BottomNavItem("stock", "Stock", Icons.Default.Store),
    )
    BottomNavSet.MeasureFlow -> listOf(
        BottomNavItem("measure", "Measure", Icons.Default.Straighten),
        BottomNavItem("quotes", "Quotes", Icons.Default.Description),
        BottomNavItem("orders", "Orders", Icons.Default.ShoppingCart),
    )
    BottomNavSet.OrdersFlow -> listOf(
        BottomNavItem("orders", "Orders", Icons.Default.ShoppingCart),
        BottomNavItem("payments", "Payments", Icons.Default.Payments),
        BottomNavItem("deliveries", "Deliveries", Icons.Default.LocalShipping),
    )
    BottomNavSet.DeliveryFlow -> listOf(
        BottomNavItem("delivery", "Delivery", Icons.Default.LocalShipping),
        BottomNavItem("map", "Map", Icons.Default.Map, enabled = false),
        BottomNavItem("more", "More", Icons.Default.MoreHoriz),
    )
    BottomNavSet.InstallFlow -> listOf(
        BottomNavItem("install", "Install", Icons.Default.Handyman),
        BottomNavItem("reports", "Reports", Icons.Default.Assessment),
        BottomNavItem("more", "More", Icons.Default.MoreHoriz),
    )
    BottomNavSet.StockFlow -> listOf(
        BottomNavItem("stock", "Stock", Icons.Default.Inventory2),
        BottomNavItem("suppliers", "Suppliers", Icons.Default.Person),
        BottomNavItem("store", "Store", Icons.Default.Store),
    )
    BottomNavSet.SuppliersFlow -> listOf(
        BottomNavItem("suppliers", "Suppliers", Icons.Default.Person),
        BottomNavItem("purchases", "Purchases", Icons.Default.ShoppingCart),
        BottomNavItem("stock", "Stock", Icons.Default.Inventory2),
    )
    BottomNavSet.ReportsFlow -> listOf(
        BottomNavItem("reports", "Reports", Icons.Default.Assessment),
        BottomNavItem("analytics", "Analytics", Icons.Default.Analytics),
        BottomNavItem("stock", "Stock", Icons.Default.Inventory2),
    )
    BottomNavSet.AiFlow -> listOf(
        BottomNavItem("ai", "AI", Icons.Default.Psychology),
        BottomNavItem("tools", "Tools", Icons.Default.Build),
        BottomNavItem("more", "More", Icons.Default.MoreHoriz),
    )
}

@Composable
fun AnguBottomBar(
    set: BottomNavSet,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    // Rebuilt on every recomposition from the current set.
    val items = bottomNavItems(set)
    NavigationBar(
        containerColor = Color.White,
        contentColor = AnguNavUnselected,
        tonalElevation = 0.dp,
    ) {
        items.forEach { item ->
            val selected = item.id == selectedId
            val enabled = item.enabled
            NavigationBarItem(
                selected = selected,
                onClick = { if (item.enabled) onSelect(item.id) },
                icon = {
                    Icon(item.icon, contentDescription = item.label)
                },
                label = {
                    Text(item.label)
                },
                enabled = enabled,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = AnguNavSelected,
                    selectedTextColor = AnguNavSelected,
                    indicatorColor = AnguNavIndicator,
                    unselectedIconColor = AnguNavUnselected,
                    unselectedTextColor = AnguNavUnselected,
                    disabledIconColor = AnguNavUnselected.copy(alpha = 0.4f),
                    disabledTextColor = AnguNavUnselected.copy(alpha = 0.4f),
                ),
            )
        }
    }
}

/**
 * A null route is treated as empty and falls through to HomeMain. Branch order matters:
 * "order/5/create-delivery" reaches the delivery check before the order check and yields
 * DeliveryFlow. "customers" matches nothing and yields HomeMain.
 */
fun bottomNavSetForRoute(route: String?): BottomNavSet {
    val r = route ?: ""
    return when {
        r.startsWith("ai") -> BottomNavSet.AiFlow
        r.startsWith("reports") -> BottomNavSet.ReportsFlow
        r.startsWith("suppliers") -> BottomNavSet.SuppliersFlow
        // Only the exact route "store" counts; "store/1" does not match this branch and goes to
        // HomeMain.
        r.startsWith("stock") || r == "store" -> BottomNavSet.StockFlow
        r.startsWith("install") -> BottomNavSet.InstallFlow
        // The substring test catches delivery creation under other paths, such as
        // "create-delivery/3".
        r.startsWith("deliver") || r.contains("create-delivery") -> BottomNavSet.DeliveryFlow
        r.startsWith("order") || r.contains("payments") -> BottomNavSet.OrdersFlow
        r.startsWith("measurement") || r.startsWith("quotation") -> BottomNavSet.MeasureFlow
        r.startsWith("product") || r.startsWith("formula") -> BottomNavSet.ProductsCatalog
        else -> BottomNavSet.HomeMain
    }
}

/**
 * The result matters only if it equals an id in bottomNavItems(set). The route should be the same
 * one given to bottomNavSetForRoute. With any other set, the route usually lands on that set's
 * default branch.
 */
fun selectedBottomIdForRoute(route: String?, set: BottomNavSet): String {
    val r = route ?: ""
    return when (set) {
        BottomNavSet.HomeMain -> when {
            // A null route becomes empty and selects home. Any unmatched route, such as
            // "settings", selects "more".
            r == "home" || r.isEmpty() -> "home"
            r.startsWith("customer") -> "customers"
            // When the set comes from bottomNavSetForRoute for this route, "order" and "stock"
            // routes are already mapped to other sets. These branches then run only for an
            // explicitly passed HomeMain.
            r.startsWith("order") -> "orders"
            r.startsWith("stock") -> "stock"
            else -> "more"
        }
        BottomNavSet.ProductsCatalog -> when {
            r.startsWith("formula") -> "formulas"
            r.startsWith("stock") -> "stock"
            else -> "products"
        }
        BottomNavSet.MeasureFlow -> when {
            r.startsWith("quotation") -> "quotes"
            r.startsWith("order") -> "orders"
            else -> "measure"
        }
        BottomNavSet.OrdersFlow -> when {
            // Matches the singular "payment" anywhere in the route, so "orders/9/payment"
            // highlights payments.
            r.contains("payment") -> "payments"
            // Routes starting with "deliver" are mapped to DeliveryFlow by bottomNavSetForRoute,
            // so this branch runs only when OrdersFlow is passed directly.
            r.startsWith("deliver") -> "deliveries"
            else -> "orders"
        }
        // Only the exact route "more" selects more. Everything else, including any map route,
        // highlights delivery.
        BottomNavSet.DeliveryFlow -> if (r == "more") "more" else "delivery"
        BottomNavSet.InstallFlow -> when {
            r == "more" -> "more"
            r.startsWith("reports") -> "reports"
            else -> "install"
        }
        BottomNavSet.StockFlow -> when {
            // Routes mapped to StockFlow start with "stock" or equal "store", so the supplier
            // branch runs only for an explicitly passed set.
            r.startsWith("supplier") -> "suppliers"
            r == "store" -> "store"
            else -> "stock"
        }
        BottomNavSet.SuppliersFlow -> when {
            // Substring match, so "suppliers/7/purchases" highlights purchases rather than
            // suppliers.
            r.contains("purchase") -> "purchases"
            r.startsWith("stock") -> "stock"
            else -> "suppliers"
        }
        BottomNavSet.ReportsFlow -> when {
            // "reports/analytics" contains "analytics" and highlights that tab, while
            // "reports/daily" falls back to reports.
            r.contains("analytics") -> "analytics"
            r.startsWith("stock") -> "stock"
            else -> "reports"
        }
        BottomNavSet.AiFlow -> when {
            // "ai/tools" highlights tools, and only the exact route "more" highlights more.
            r.contains("tools") -> "tools"
            r == "more" -> "more"
            else -> "ai"
        }
    }
}
