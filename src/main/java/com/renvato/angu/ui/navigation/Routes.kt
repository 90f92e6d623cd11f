/*
 * Holds the navigation route patterns as string constants, visible only within this file. Plain
 * names are fixed destinations, segments in braces are path arguments, and text after a question
 * mark holds query arguments filled in by name, as in formulas/editor?formulaId=-1.
 */
package com.renvato.angu.ui.navigation

private object Routes {
    const val Onboarding = "onboarding"
    const val Login = "login?first={first}"
    const val Home = "home"
    const val More = "more"
    const val Settings = "settings"
    const val BusinessProfile = "settings/business-profile"
    const val AnguAi = "ai"

    const val Reports = "reports"
    const val Dues = "dues"
    const val Tasks = "tasks"
    const val Staff = "staff"
    const val Agent = "agent"

    const val Customers = "customers"
    const val AddCustomer = "customers/add"
    const val CustomerDetail = "customers/{id}"

    const val Suppliers = "suppliers"
    const val AddSupplier = "suppliers/add"

    const val Stock = "stock"
    const val StockDetail = "stock/{productId}"

    const val Orders = "orders"
    const val OrderDetail = "orders/{id}"
    const val QuickSale = "quick-sale"
    const val QuotationEditor = "quotations/editor?customerId={customerId}"
    const val QuotationDetail = "quotations/{id}"
    const val QuotationPdf = "quotations/{id}/pdf"
    const val QuotationConvert = "quotations/{id}/convert"

    const val Quotations = "quotations"

    const val Deliveries = "deliveries"
    const val DeliveryDetail = "deliveries/{id}"
    /**
     * Nested under orders, so the order id is a path argument here, unlike the query style of
     * ScheduleInstallation.
     */
    const val CreateDelivery = "orders/{orderId}/create-delivery"

    const val Installations = "installations"
    const val InstallationDetail = "installations/{id}"
    /**
     * Two query arguments joined by an ampersand, e.g.
     * installations/schedule?orderId=5&deliveryId=9.
     */
    const val ScheduleInstallation = "installations/schedule?orderId={orderId}&deliveryId={deliveryId}"

    const val MeasurementDetail = "measurements/{id}"
    const val MeasurementForm = "measurements/form?customerId={customerId}"

    const val Products = "products"
    /**
     * ProductEditorEntry reads productId back as a Long and treats 0 or less as a new product.
     */
    const val ProductEditor = "products/editor?productId={productId}"

    const val Formulas = "formulas"
    const val FormulaEditor = "formulas/editor?formulaId={formulaId}"

    const val Measurements = "measurements"
}
