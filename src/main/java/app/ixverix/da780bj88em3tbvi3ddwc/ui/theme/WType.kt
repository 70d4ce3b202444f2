/*
 * The app's text styles, all on the bundled Rounded family. Sizes run from hero (the big money
 * figures) down to tiny (chart axis labels); moneyRow uses tabular digits so amounts line up.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Type scale: WType.body, WType.title2, … */
object WType {
    val hero = TextStyle(fontFamily = Rounded, fontWeight = FontWeight.ExtraBold, fontSize = 34.sp, lineHeight = 40.sp)
    val title2 = TextStyle(fontFamily = Rounded, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 28.sp)
    val title3 = TextStyle(fontFamily = Rounded, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 25.sp)
    val headline = TextStyle(fontFamily = Rounded, fontWeight = FontWeight.Bold, fontSize = 17.sp, lineHeight = 22.sp)
    val body = TextStyle(fontFamily = Rounded, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 22.sp)
    val bodyMedium = body.copy(fontWeight = FontWeight.Medium)
    val moneyRow = body.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
    val sub = TextStyle(fontFamily = Rounded, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 20.sp)
    val subStrong = sub.copy(fontWeight = FontWeight.Bold)
    val foot = TextStyle(fontFamily = Rounded, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp)
    val caption = TextStyle(fontFamily = Rounded, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 16.sp)
    val tiny = TextStyle(fontFamily = Rounded, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, lineHeight = 14.sp)
}
