/*
 * Keeps three icon composables that are created once and reused, each a Function2 of Composer and
 * change flags that fits a slot such as an icon parameter. The change-role and back icons carry
 * localized content descriptions. The phone icon passes null, so accessibility services treat it
 * as decorative.
 */
package app.elvarix.phonexfer

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Shared, keyed composable lambdas for the icons used across the UI.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsUiKt {
	internal var changeRoleIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
		-676860519, false,
	) @Composable {
		Icon(
			Icons.Default.SwapHoriz,
			contentDescription = stringResource(id = R.string.change_role),
		)
	} as Function2<Composer, Int, Unit>

	internal var backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
		283826139, false,
	) @Composable {
		// ArrowBackIos is auto-mirrored, so it points the other way in right-to-left layouts.
		Icon(
			Icons.AutoMirrored.Filled.ArrowBackIos,
			contentDescription = stringResource(id = R.string.back),
			modifier = Modifier.size(18.dp),
		)
	} as Function2<Composer, Int, Unit>

	internal var phoneIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
		1962285494, false,
	) @Composable {
		// The tint is read from the theme during composition, so it follows light and dark color
		// scheme changes.
		Icon(
			Icons.Default.Smartphone,
			contentDescription = null,
			modifier = Modifier.size(22.dp),
			tint = MaterialTheme.colorScheme.onSurfaceVariant,
		)
	} as Function2<Composer, Int, Unit>
}
