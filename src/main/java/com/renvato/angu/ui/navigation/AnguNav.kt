/*
 * Builds the whole navigation shell of the app in one composable: it creates the nav controller,
 * every screen's view model and some shared UI state, then renders a Scaffold whose bottom area
 * (agent strip plus bottom bar) depends on the current route, and a NavHost that maps route
 * patterns to destination content. The current route, read from the back stack, decides which
 * chrome is shown and which tab is highlighted. The showGuide and homeTick state is held here and
 * handed to the destinations that change it. A small extension at the end navigates without
 * throwing when a route cannot be resolved.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.agent.AgentBar
import com.renvato.angu.ui.agent.AgentViewModel
import com.renvato.angu.ui.components.AnguBottomBar
import com.renvato.angu.ui.components.bottomNavSetForRoute
import com.renvato.angu.ui.components.selectedBottomIdForRoute
import com.renvato.angu.ui.customers.CustomersViewModel
import com.renvato.angu.ui.dashboard.DashboardViewModel
import com.renvato.angu.ui.delivery.DeliveryViewModel
import com.renvato.angu.ui.formulas.FormulasViewModel
import com.renvato.angu.ui.installation.InstallationViewModel
import com.renvato.angu.ui.measurements.MeasurementsViewModel
import com.renvato.angu.ui.onboarding.QuickGuideDialog
import com.renvato.angu.ui.orders.OrdersViewModel
import com.renvato.angu.ui.products.ProductsViewModel
import com.renvato.angu.ui.quotations.QuotationsViewModel
import com.renvato.angu.ui.reports.ReportsViewModel
import com.renvato.angu.ui.stock.StockViewModel
import com.renvato.angu.ui.suppliers.SuppliersViewModel

/** Top-level tabs that show the [AgentBar] strip. */
private val AGENT_BAR_ROUTES = setOf(
    "home", "customers", "orders", "stock", "more",
    "quotations", "deliveries", "dues", "tasks", "installations", "reports",
)

/**
 * Central navigation graph of the app.
 *
 * The view models are created here, once, so every screen receives the same instances.
 */
@Composable
fun AnguApp(container: AppContainer) {
    // rememberNavController keeps the same controller across recompositions, and every navigate
    // call in the bar and in the destinations goes through this one instance.
    val nav = rememberNavController()
    // Reading the back stack as state makes AnguApp recompose on each navigation, so the route,
    // navSet, selectedId and hideChrome below are all recomputed for the new destination.
    val backStack by nav.currentBackStackEntryAsState()
    // destination.route is the registered pattern, not the filled-in path. Opening "customers/42"
    // gives "customers/{id}", and opening the login screen gives "login?first={first}". That is
    // why the checks below compare exact patterns or use startsWith. Until the back stack has an
    // entry, the value falls back to "home".
    val route = backStack?.destination?.route ?: "home"
    // The Context is captured once here and passed to the destinations that take a ctx argument.
    val ctx = LocalContext.current
    // This scope is tied to AnguApp's place in the composition and is shared by the quotation and
    // order detail destinations. Coroutines launched in it are cancelled when AnguApp leaves the
    // composition, not when those screens are popped.
    val scope = rememberCoroutineScope()

    // Read once at first composition.
    val firstSettings = remember { container.appSettingsStore.load() }
    // With onboardingDone false the graph starts at "onboarding". Because firstSettings is
    // remembered, a later change to onboardingDone does not change the start destination in this
    // composition, so leaving onboarding has to happen by navigating.
    val startRoute = if (!firstSettings.onboardingDone) "onboarding" else "home"
    // Whether the quick guide dialog is shown.
    val showGuide = remember { mutableStateOf(false) }
    // Bumped to refresh the home screen.
    val homeTick = remember { mutableStateOf(0) }

    // Status line of the agent: the AI server with offline fallback when an https server
    // is enabled, otherwise the offline assistant.
    val agentEngine = container.agentEngine
    // The lambda is remembered per container, so the same instance is handed to the factory. It
    // calls load() each time it is invoked, so the status reflects the settings at call time
    // rather than those read at first composition.
    val agentStatus = remember(container) {
        {
            val st = container.appSettingsStore.load()
            if (st.aiServerEnabled && st.aiServerUrl.startsWith("https://"))
                "ANGU AI server + offline fallback"
            else
                "Offline assistant (on-device rules)"
        }
    }
    // viewModel() returns the instance kept by the current ViewModelStoreOwner. The factory, and
    // the agentStatus lambda captured in it, are therefore used only when the instance is first
    // created. Later recompositions get the same view model back.
    val agentVm: AgentViewModel = viewModel(factory = AgentViewModel.factory(agentEngine, agentStatus))

    // Each factory receives only the services and repositories that its view model is given from
    // the container. The same container objects are shared between view models; for example,
    // customerRepository goes to six of them.
    val dashboardVm: DashboardViewModel = viewModel(factory = DashboardViewModel.factory(container.dashboardService, container.businessProfileStore))
    val customersVm: CustomersViewModel = viewModel(factory = CustomersViewModel.factory(container.customerRepository))
    val productsVm: ProductsViewModel = viewModel(factory = ProductsViewModel.factory(container.productService, container.formulaService))
    val formulasVm: FormulasViewModel = viewModel(factory = FormulasViewModel.factory(container.formulaService))
    val measurementsVm: MeasurementsViewModel = viewModel(factory = MeasurementsViewModel.factory(container.measurementService, container.productService, container.formulaRepository, container.customerRepository, container.quotationService, container.measurementRepository))
    val quotationsVm: QuotationsViewModel = viewModel(factory = QuotationsViewModel.factory(container.quotationService, container.orderService, container.customerRepository, container.measurementRepository))
    val ordersVm: OrdersViewModel = viewModel(factory = OrdersViewModel.factory(container.orderService, container.deliveryService, container.installationService, container.paymentService, container.customerRepository, container.quotationRepository))
    val deliveryVm: DeliveryViewModel = viewModel(factory = DeliveryViewModel.factory(container.deliveryService, container.orderService, container.installationService, container.customerRepository))
    val installationVm: InstallationViewModel = viewModel(factory = InstallationViewModel.factory(container.installationService, container.orderService, container.deliveryService, container.customerRepository))
    val stockVm: StockViewModel = viewModel(factory = StockViewModel.factory(container.stockService))
    val suppliersVm: SuppliersViewModel = viewModel(factory = SuppliersViewModel.factory(container.supplierRepository))
    val reportsVm: ReportsViewModel = viewModel(factory = ReportsViewModel.factory(container.reportsService))

    // Both values come from the route pattern. The bar's tab set and its highlighted id can
    // therefore change as the user moves between sections, including on detail routes.
    val navSet = bottomNavSetForRoute(route)
    val selectedId = selectedBottomIdForRoute(route, navSet)
    // Onboarding and login are full-screen flows without the bottom bar.
    val hideChrome = route == "onboarding" || route.startsWith("login")

    // The padding the Scaffold reports for its bottom bar is applied to the NavHost. Without it,
    // screen content would be drawn under the agent strip and the bottom bar.
    Scaffold(
        bottomBar = {
            if (!hideChrome) {
                // The agent strip lives on the tab routes, just above the bottom bar.
                Column {
                    // Membership is an exact match on the pattern. Detail routes such as
                    // "customers/{id}" are not in the set, so the strip hides there while the
                    // bottom bar, unless hidden, stays.
                    if (route in AGENT_BAR_ROUTES) {
                        // onSend calls agentVm.send before navigating, so the agent screen opens
                        // on a view model that has already received the text. launchSingleTop
                        // stops a second "agent" entry being pushed when "agent" is already on
                        // top.
                        AgentBar(
                            onSend = { text ->
                                agentVm.send(text)
                                nav.navigate("agent") { launchSingleTop = true }
                            },
                            onOpen = { nav.navigate("agent") { launchSingleTop = true } },
                        )
                    }
                    // Several ids lead to the same route. "delivery" and "deliveries" go to
                    // deliveries; "stock", "store" and "purchases" go to stock; "payments" goes to
                    // orders; "analytics" goes to reports; "tools" goes to more. "ai" opens
                    // "agent", not the "ai" route. Any id not listed matches no branch, so nothing
                    // happens. launchSingleTop means tapping the tab already on top does not stack
                    // a duplicate.
                    AnguBottomBar(
                        set = navSet,
                        selectedId = selectedId,
                        onSelect = { id ->
                            when (id) {
                                "home" -> nav.navigate("home") { launchSingleTop = true }
                                "more" -> nav.navigate("more") { launchSingleTop = true }
                                "customers" -> nav.navigate("customers") { launchSingleTop = true }
                                "products" -> nav.navigate("products") { launchSingleTop = true }
                                "measure" -> nav.navigate("measurements") { launchSingleTop = true }
                                "quotes" -> nav.navigate("quotations") { launchSingleTop = true }
                                "orders" -> nav.navigate("orders") { launchSingleTop = true }
                                "deliveries" -> nav.navigate("deliveries") { launchSingleTop = true }
                                "delivery" -> nav.navigate("deliveries") { launchSingleTop = true }
                                "payments" -> nav.navigate("orders") { launchSingleTop = true }
                                "install" -> nav.navigate("installations") { launchSingleTop = true }
                                "reports" -> nav.navigate("reports") { launchSingleTop = true }
                                "stock" -> nav.navigate("stock") { launchSingleTop = true }
                                "store" -> nav.navigate("stock") { launchSingleTop = true }
                                "purchases" -> nav.navigate("stock") { launchSingleTop = true }
                                "formulas" -> nav.navigate("formulas") { launchSingleTop = true }
                                "suppliers" -> nav.navigate("suppliers") { launchSingleTop = true }
                                "analytics" -> nav.navigate("reports") { launchSingleTop = true }
                                "tools" -> nav.navigate("more") { launchSingleTop = true }
                                "ai" -> nav.navigate("agent") { launchSingleTop = true }
                                // "map" has no destination.
                            }
                        },
                    )
                }
            }
        },
    ) { padding ->
        if (showGuide.value) {
            // Only guideSeen is persisted. showGuide uses plain remember, so it resets to
            // false when the composition is recreated.
            QuickGuideDialog(onDone = {
                showGuide.value = false
                container.appSettingsStore.update { it.copy(guideSeen = true) }
            })
        }
        // startRoute is either "onboarding" or "home". homeTick is handed to both the home and
        // login destinations, which is how a login can trigger the home reload.
        NavHost(navController = nav, startDestination = startRoute, modifier = Modifier.padding(padding)) {
            // Bumping homeTick reloads the home screen's summary of today.
            composable("home") { DashboardDestination(container, ctx, dashboardVm, nav, showGuide, homeTick).Content(this, it) }

            // ---- Customers ----
            composable("customers") { CustomersRoute(customersVm, nav, it) }
            // The literal "customers/add" is registered separately from "customers/{id}". "add" is
            // not a Long, so it cannot be read as an id.
            composable("customers/add") { AddCustomerContent(customersVm, nav)(this, it) }
            // id has no default value, so callers must build the full path, e.g. "customers/42".
            // The argument is parsed as a Long.
            composable("customers/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) {
                CustomerDetailEntry(customersVm, nav, container)(this, it)
            }

            // ---- Products + formulas ----
            composable("products") { ProductListRouteContent(productsVm, nav).Content(this, it) }
            // The productId query argument is optional. "products/editor" delivers -1, while
            // "products/editor?productId=7" delivers 7 to the destination.
            composable(
                "products/editor?productId={productId}",
                arguments = listOf(
                    navArgument("productId") { type = NavType.LongType; defaultValue = -1L },
                ),
            ) { ProductEditorEntry(this, it, productsVm, nav) }
            // Formulas entries follow the same pattern: a plain list route plus an editor whose
            // optional formulaId also defaults to -1.
            composable("formulas") { FormulasEntry(this, it, formulasVm, nav) }
            composable(
                "formulas/editor?formulaId={formulaId}",
                arguments = listOf(
                    navArgument("formulaId") { type = NavType.LongType; defaultValue = -1L },
                ),
            ) { FormulaEditorDestination(formulasVm, nav).Content(this, it) }

            // ---- Measurements ----
            composable("measurements") { MeasurementListDestination(measurementsVm, nav).Content(this, it) }
            // customerId is optional. "measurements/form" gives -1, and
            // "measurements/form?customerId=12" gives 12.
            composable(
                "measurements/form?customerId={customerId}",
                arguments = listOf(
                    navArgument("customerId") { type = NavType.LongType; defaultValue = -1L },
                ),
            ) { MeasurementFormRoute(measurementsVm, nav, it) }
            // "measurements/form?..." and "measurements/{id}" differ in their second segment. A
            // path like "measurements/5" reaches this detail route with id 5.
            composable(
                "measurements/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { MeasurementDetailRoute(measurementsVm, nav, it) }

            // ---- Quotations ----
            composable("quotations") { QuotationListRoute(quotationsVm, nav, it) }
            // The quotation editor takes the same optional customerId, defaulting to -1 when the
            // query is absent.
            composable(
                "quotations/editor?customerId={customerId}",
                arguments = listOf(
                    navArgument("customerId") { type = NavType.LongType; defaultValue = -1L },
                ),
            ) { QuotationEditorRoute(quotationsVm, nav, it) }
            // Besides the view model, the detail screen receives the shared coroutine scope, the
            // container and the Context.
            composable(
                "quotations/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { QuotationDetailRoute(quotationsVm, nav, scope, container, ctx)(this, it) }
            // The PDF and convert routes append a fixed segment to the same id. "quotations/5/pdf"
            // and "quotations/5/convert" both carry id 5.
            composable(
                "quotations/{id}/pdf",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { QuotationPdfRoute(quotationsVm, container, nav)(this, it) }
            // Conversion runs through quotationsVm. ordersVm is not passed to this destination.
            composable(
                "quotations/{id}/convert",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { ConvertToOrderRoute(quotationsVm, nav)(this, it) }

            // ---- Orders ----
            composable("orders") { OrderListRoute(ordersVm, nav)(this, it) }
            // Order detail gets the shared scope, Context and container along with ordersVm.
            composable(
                "orders/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { OrderDetailContent(ordersVm, nav, scope, ctx, container)(this, it) }

            // ---- Delivery + installation ----
            composable(
                "orders/{orderId}/create-delivery",
                arguments = listOf(navArgument("orderId") { type = NavType.LongType }),
            ) { CreateDeliveryContent(deliveryVm, nav)(this, it) }
            // Delivery creation is registered under the orders path
            // ("orders/{orderId}/create-delivery"), while listing and detail live under
            // "deliveries".
            composable("deliveries") { DeliveryListDestination(deliveryVm, nav)(this, it) }
            // The id is parsed as a Long and is required.
            composable(
                "deliveries/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { DeliveryDetailDestination(deliveryVm, nav)(this, it) }
            // Installation list, scheduling and detail all share installationVm.
            composable("installations") { InstallationListDestination(installationVm, nav)(this, it) }
            // Both query arguments are optional and independent.
            // "installations/schedule?orderId=3" gives orderId 3 and deliveryId -1.
            composable(
                "installations/schedule?orderId={orderId}&deliveryId={deliveryId}",
                arguments = listOf(
                    navArgument("orderId") { type = NavType.LongType; defaultValue = -1L },
                    navArgument("deliveryId") { type = NavType.LongType; defaultValue = -1L },
                ),
            ) { ScheduleInstallationDestination(installationVm, nav)(this, it) }
            // "schedule?..." and "{id}" differ in their second segment, so "installations/8"
            // reaches this route with id 8.
            composable(
                "installations/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { InstallationDetailDestination(installationVm, nav)(this, it) }

            // ---- Hub ("Tools" tab) ----
            composable("more") { MoreScreenComposable(nav, showGuide)(this, it) }

            // ---- Purchases: stock and suppliers ----
            composable("stock") { StockListComposable(stockVm, nav)(this, it) }
            // The path segment is a product id, so a stock detail is addressed by the product it
            // belongs to.
            composable(
                "stock/{productId}",
                arguments = listOf(navArgument("productId") { type = NavType.LongType }),
            ) { StockDetailComposable(stockVm, nav)(this, it) }
            // As with customers, the literal "suppliers/add" route is distinct from the list
            // route.
            composable("suppliers") { SuppliersListDestination(suppliersVm, nav)(this, it) }
            composable("suppliers/add") { AddSupplierDestination(suppliersVm, nav)(this, it) }

            // ---- Analytics + AI hub ----
            composable("reports") { ReportsDestination(reportsVm)(this, it) }
            // "ai" and "agent" both receive the same agentVm instance, so they see the same view
            // model state.
            composable("ai") { AiDestination(agentVm, nav)(this, it) }

            // ---- Agent ----
            composable("agent") { AgentDestination(agentVm, nav)(this, it) }

            // ---- Settings and other tools ----
            composable("settings/business-profile") { BusinessProfileDestination(container, ctx, nav)(this, it) }
            // First-launch onboarding flow.
            composable("onboarding") { OnboardingProfileEntry(container, nav)(this, it) }
            // Login entry point.
            composable(
                "login?first={first}",
                arguments = listOf(
                    navArgument("first") { type = NavType.BoolType; defaultValue = false },
                ),
            ) { LoginEntry(container, nav, homeTick)(this, it) }
            // Both settings and the "more" hub receive showGuide. Setting it true shows the dialog
            // over whatever screen the NavHost is showing, because the dialog is drawn in the
            // Scaffold content above the NavHost.
            composable("settings") { SettingsEntry(container, nav, showGuide)(this, it) }
            // These four routes take the container directly rather than a view model created
            // above. Each builds its route object anew whenever the entry composes.
            composable("dues") { DuesRouteContent(container, nav).Content(this, it) }
            composable("staff") { StaffRouteContent(container, nav).Content(this, it) }
            composable("tasks") { TasksRouteContent(container, nav).Content(this, it) }
            composable("quick-sale") { QuickSaleRouteContent(container, nav).Content(this, it) }
        }
    }
}

/** Navigates to [route], ignoring routes the graph cannot resolve. */
fun NavHostController.openRoute(route: String) {
    // navigate throws IllegalArgumentException when no destination matches the route. runCatching
    // discards that exception, and any other one, so openRoute("map") simply does nothing, since
    // the graph has no "map" destination.
    runCatching { navigate(route) }
}
