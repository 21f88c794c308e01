/*
 * Shows four text field samples: empty, prefilled, with an error message, and secure. Each one is
 * backed by its own remembered string state, and its onValueChange writes straight back to that
 * variable, which keeps every sample editable.
 */
package com.midedor.designsystem.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.midedor.designsystem.components.MarTextField

@Composable
fun ColumnScope.DesignSystemCatalogTextFields() {
    // remember keeps the typed text across recompositions; without it each recomposition would
    // reset the field to its initial value.
    var emptyValue by remember { mutableStateOf("") }
    MarTextField(value = emptyValue, onValueChange = { emptyValue = it }, label = "Пустое поле")
    Spacer(Modifier.height(8.dp))
    var filledValue by remember { mutableStateOf("user@example.com") }
    MarTextField(value = filledValue, onValueChange = { filledValue = it }, label = "Email")
    Spacer(Modifier.height(8.dp))
    var errorValue by remember { mutableStateOf("неверный") }
    MarTextField(
        value = errorValue,
        onValueChange = { errorValue = it },
        label = "Email",
        errorText = "Некорректный адрес",
    )
    Spacer(Modifier.height(8.dp))
    // Apart from its starting text and label, this sample differs from the others only in
    // isSecure.
    var secureValue by remember { mutableStateOf("secret123") }
    MarTextField(
        value = secureValue,
        onValueChange = { secureValue = it },
        label = "Пароль",
        isSecure = true,
    )
}
