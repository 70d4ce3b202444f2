/*
 * Maps each domain enum value to a rounded Material icon through extension properties, so screens
 * can show a picture for a bill, holding, goal, cash-flow line, document or insight without
 * storing images. Every getter is an exhaustive when with no else branch, so adding an enum
 * constant fails to compile until it gets an icon here. Several values share one vector: Home, for
 * example, serves house rent, houses, assets and household spending. An icon alone therefore does
 * not identify a category.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.automirrored.rounded.EventNote
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.automirrored.rounded.ShowChart
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.Apartment
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.CurrencyExchange
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Diamond
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.DirectionsCarFilled
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Elderly
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FindInPage
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Landscape
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Laptop
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Percent
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.SignalCellularAlt
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.Support
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material.icons.rounded.WbTwilight
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.Work
import androidx.compose.ui.graphics.vector.ImageVector

import app.ixverix.da780bj88em3tbvi3ddwc.data.BillCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.CashFlowCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.DocumentCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.GoalKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.InsightIcon

/*
 * Material [ImageVector] mappings for each enum kind.
 */

public val BillCategory.icon: ImageVector get() = when (this) {
    // House rent and office rent use different buildings, Home and Apartment, so the two rent
    // kinds stay distinct in a list.
    BillCategory.HOUSE_RENT -> Icons.Rounded.Home
    BillCategory.OFFICE_RENT -> Icons.Rounded.Apartment
    BillCategory.INTERNET -> Icons.Rounded.Wifi
    BillCategory.MOBILE_DATA -> Icons.Rounded.SignalCellularAlt
    BillCategory.ELECTRICITY -> Icons.Rounded.Bolt
    BillCategory.WATER -> Icons.Rounded.WaterDrop
    BillCategory.UTILITIES -> Icons.Rounded.Lightbulb
    // Vehicle insurance uses the plain car, while vehicle financing uses DirectionsCarFilled,
    // which keeps the two car-related bills apart.
    BillCategory.VEHICLE_INSURANCE -> Icons.Rounded.DirectionsCar
    BillCategory.HOME_INSURANCE -> Icons.Rounded.Shield
    BillCategory.HEALTH_INSURANCE -> Icons.Rounded.MedicalServices
    BillCategory.LIFE_INSURANCE -> Icons.Rounded.Favorite
    BillCategory.MORTGAGE -> Icons.Rounded.AccountBalance
    BillCategory.PERSONAL_LOAN -> Icons.Rounded.Payments
    BillCategory.VEHICLE_FINANCING -> Icons.Rounded.DirectionsCarFilled
    BillCategory.CREDIT_CARD -> Icons.Rounded.CreditCard
    BillCategory.STREAMING -> Icons.Rounded.LiveTv
    BillCategory.SOFTWARE -> Icons.Rounded.Laptop
    BillCategory.HOSTING -> Icons.Rounded.Dns
    BillCategory.DOMAIN -> Icons.Rounded.Language
    BillCategory.SCHOOL_FEES -> Icons.Rounded.School
    BillCategory.GYM -> Icons.Rounded.FitnessCenter
    BillCategory.CLUB -> Icons.Rounded.Groups
    // The percent sign appears nowhere else in these mappings, so it always means taxes.
    BillCategory.TAXES -> Icons.Rounded.Percent
    BillCategory.PROPERTY_RATES -> Icons.Rounded.Map
    BillCategory.MAINTENANCE -> Icons.Rounded.Build
    // OTHER takes the generic grid as the fallback picture for a bill that fits no named category.
    BillCategory.OTHER -> Icons.Rounded.GridView
}

/**
 * Debt kinds reuse the vectors of the matching bill categories: AccountBalance for mortgage,
 * Payments for personal loans, DirectionsCarFilled for vehicle loans and CreditCard for cards. A
 * debt and its repayment bill therefore look the same.
 */
public val HoldingKind.icon: ImageVector get() = when (this) {
    HoldingKind.HOUSE -> Icons.Rounded.Home
    HoldingKind.PROPERTY -> Icons.Rounded.Apartment
    HoldingKind.LAND -> Icons.Rounded.Landscape
    HoldingKind.VEHICLE -> Icons.Rounded.DirectionsCar
    HoldingKind.VALUABLES -> Icons.Rounded.Diamond
    HoldingKind.BUSINESS -> Icons.Rounded.Work
    // CASH and PERSONAL_LOAN both map to Payments, so in a mixed list only the label tells them
    // apart.
    HoldingKind.CASH -> Icons.Rounded.Payments
    HoldingKind.SHARES -> Icons.Rounded.BarChart
    HoldingKind.ETF -> Icons.Rounded.PieChart
    HoldingKind.BOND -> Icons.Rounded.Description
    HoldingKind.SACCO -> Icons.Rounded.Groups
    HoldingKind.MONEY_MARKET -> Icons.Rounded.Savings
    HoldingKind.PENSION -> Icons.Rounded.Elderly
    // AutoMirrored icons flip horizontally in right-to-left layouts, so the chart line still reads
    // forward there; the same holds for every AutoMirrored entry below.
    HoldingKind.OTHER_INVESTMENT -> Icons.AutoMirrored.Rounded.ShowChart
    HoldingKind.MORTGAGE -> Icons.Rounded.AccountBalance
    HoldingKind.PERSONAL_LOAN -> Icons.Rounded.Payments
    HoldingKind.VEHICLE_LOAN -> Icons.Rounded.DirectionsCarFilled
    HoldingKind.CREDIT_CARD -> Icons.Rounded.CreditCard
    HoldingKind.OWED_TO_OTHERS -> Icons.Rounded.PersonRemove
    HoldingKind.OTHER_DEBT -> Icons.Rounded.ErrorOutline
    HoldingKind.RECEIVABLE -> Icons.Rounded.HowToReg
}

/**
 * Each group reuses the vector of one of its kinds. ASSET matches HOUSE, INVESTMENT matches
 * OTHER_INVESTMENT, LIABILITY matches MORTGAGE and RECEIVABLE matches RECEIVABLE, so a group
 * header and its rows can share a picture.
 */
public val HoldingGroup.icon: ImageVector get() = when (this) {
    HoldingGroup.ASSET -> Icons.Rounded.Home
    HoldingGroup.INVESTMENT -> Icons.AutoMirrored.Rounded.ShowChart
    HoldingGroup.LIABILITY -> Icons.Rounded.AccountBalance
    HoldingGroup.RECEIVABLE -> Icons.Rounded.HowToReg
}

/**
 * Emergency, retirement and milestone goals use vectors found nowhere else in these mappings.
 * Savings shares Payments with cash and personal loans, and education shares School with
 * school-fee bills.
 */
public val GoalKind.icon: ImageVector get() = when (this) {
    GoalKind.SAVINGS -> Icons.Rounded.Payments
    GoalKind.EMERGENCY -> Icons.Rounded.Support
    GoalKind.EDUCATION -> Icons.Rounded.School
    GoalKind.RETIREMENT -> Icons.Rounded.WbTwilight
    GoalKind.MILESTONE -> Icons.Rounded.Flag
}

/**
 * Income entries come before expense entries. DIVIDENDS shares ShowChart with investment holdings,
 * and HOUSEHOLD shares Home with house rent.
 */
public val CashFlowCategory.icon: ImageVector get() = when (this) {
    CashFlowCategory.SALARY -> Icons.Rounded.Work
    CashFlowCategory.RENTAL -> Icons.Rounded.Apartment
    CashFlowCategory.DIVIDENDS -> Icons.AutoMirrored.Rounded.ShowChart
    CashFlowCategory.BUSINESS -> Icons.Rounded.Storefront
    CashFlowCategory.OTHER_INCOME -> Icons.Rounded.AddCircleOutline
    CashFlowCategory.GROCERIES -> Icons.Rounded.ShoppingCart
    // Transport is drawn as a fuel pump rather than a car, which keeps it apart from the car icons
    // used by vehicle bills and holdings.
    CashFlowCategory.TRANSPORT -> Icons.Rounded.LocalGasStation
    CashFlowCategory.HOUSEHOLD -> Icons.Rounded.Home
    CashFlowCategory.DINING -> Icons.Rounded.Restaurant
    CashFlowCategory.HEALTH -> Icons.Rounded.MedicalServices
    CashFlowCategory.PERSONAL -> Icons.Rounded.Person
    CashFlowCategory.GIVING -> Icons.Rounded.CardGiftcard
    // The three-dot icon differs from OTHER_INCOME's add-circle, so the two catch-all entries
    // still show which way the money flows.
    CashFlowCategory.OTHER_EXPENSE -> Icons.Rounded.MoreHoriz
}

/**
 * Some document pictures repeat elsewhere: INSURANCE uses the Shield of home insurance, and OTHER
 * uses the Description of bonds.
 */
public val DocumentCategory.icon: ImageVector get() = when (this) {
    DocumentCategory.TITLE_DEED -> Icons.AutoMirrored.Rounded.Article
    DocumentCategory.INSURANCE -> Icons.Rounded.Shield
    DocumentCategory.STATEMENT -> Icons.Rounded.FindInPage
    DocumentCategory.CONTRACT -> Icons.Rounded.Gavel
    DocumentCategory.RECEIPT -> Icons.Rounded.Receipt
    DocumentCategory.OTHER -> Icons.Rounded.Description
}

/**
 * This mapping is exposed as vector rather than icon, so call sites use a different property name
 * for insight icons.
 */
public val InsightIcon.vector: ImageVector get() = when (this) {
    InsightIcon.WARNING -> Icons.Rounded.Warning
    InsightIcon.CALENDAR -> Icons.AutoMirrored.Rounded.EventNote
    // DROP reuses WaterDrop and BANK reuses AccountBalance, so these insights show the same
    // picture as water bills and mortgage entries.
    InsightIcon.DROP -> Icons.Rounded.WaterDrop
    InsightIcon.BANK -> Icons.Rounded.AccountBalance
    InsightIcon.PIE -> Icons.Rounded.PieChart
    InsightIcon.TREND_UP -> Icons.AutoMirrored.Rounded.TrendingUp
    InsightIcon.CURRENCY -> Icons.Rounded.CurrencyExchange
    InsightIcon.QUESTION -> Icons.AutoMirrored.Rounded.HelpOutline
}
