/*
 * Holds six lazy-list item bodies, each built once when the object is first loaded and then reused
 * across compositions. None of them allocates a new lambda per composition. Each body ignores its
 * LazyItemScope, resolves a string resource while composing and passes it to SectionHeader or
 * SectionFooter. Together they cover the pick, settings, source, unsupported auto-delete and
 * ledger sections.
 */
package app.elvarix.phonexfer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

// Shared, keyed composable lambdas for the section headers and footers of the send screen.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsSendUiKt {
	/**
	 * The Function3 of scope, Composer and Int is how a LazyItemScope receiver composable is
	 * represented at runtime, and the suppressed warning covers the unchecked cast to it.
	 */
	internal var pickHeader: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
		-1177858138, false,
	) @Composable { _: LazyItemScope ->
		SectionHeader(stringResource(id = R.string.section_pick))
	} as Function3<LazyItemScope, Composer, Int, Unit>

	internal var pickFooter: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
		-23466712, false,
	) @Composable { _: LazyItemScope ->
		SectionFooter(stringResource(id = R.string.pick_hint))
	} as Function3<LazyItemScope, Composer, Int, Unit>

	internal var settingsHeader: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
		553729001, false,
	) @Composable { _: LazyItemScope ->
		SectionHeader(stringResource(id = R.string.section_settings))
	} as Function3<LazyItemScope, Composer, Int, Unit>

	internal var sourceFooter: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
		1708120427, false,
	) @Composable { _: LazyItemScope ->
		SectionFooter(stringResource(id = R.string.source_hint))
	} as Function3<LazyItemScope, Composer, Int, Unit>

	/**
	 * The string resource is looked up during composition, so the footer text follows locale and
	 * configuration changes.
	 */
	internal var autoDeleteUnsupportedFooter: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
		-429363384, false,
	) @Composable { _: LazyItemScope ->
		SectionFooter(stringResource(id = R.string.auto_delete_unsupported))
	} as Function3<LazyItemScope, Composer, Int, Unit>

	internal var ledgerHeader: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
		-2009651156, false,
	) @Composable { _: LazyItemScope ->
		SectionHeader(stringResource(id = R.string.section_ledger))
	} as Function3<LazyItemScope, Composer, Int, Unit>
}
