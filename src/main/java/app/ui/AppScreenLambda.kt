package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.designsystem.CalmSpeechColors

class AppScreenLambda(private val title: String, private val colors: CalmSpeechColors, private val kind: Int) {
  @Composable
  operator fun invoke(): Unit {
    when (kind) {
      1 -> {
        Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
              Text(text = "Lumora",
              fontSize = 18.sp,
              fontWeight = FontWeight.Bold)
              // The captured title is shown without styling between the name and the description.
              Text(title)
              Text(text = "Комьюнити-приложение для людей с заиканием. Лечение через методику доктора Ивановой А.С.",
              color = colors.textSecondary)
              Spacer(modifier = Modifier.height(4.dp))
              Text(text = "© 2026 ИП Иванова А.С.", color = colors.textSecondary, fontSize = 12.sp)
            }
      }

      else -> Text(text = title, color = colors.textPrimary)
    }
  }
}
