/*
 * Builds the pronunciation rules screen around one store made from the application context and
 * tied to this screen's time in composition. Its rules are collected as state, and four editor
 * states are kept at screen level: phrase, replacement, case sensitivity and the id being edited.
 * The same state objects go into the content and, through each list item, into that rule's Edit
 * action, so Edit writes into the very values the editor shows. Each row passes the store and its
 * rule to the toggle and delete handlers.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.belbelio.app.data.reader.PronunciationRuleStore
import com.belbelio.app.domain.reader.PronunciationRule

/**
 * The pronunciation overrides screen. The editor states are held here so they survive the content
 * being rebuilt; the store is closed when the screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PronunciationRulesScreen(
    onBack: () -> Unit,
    onPreviewClick: (String) -> Unit = {},
) {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so recomposition reuses one store instead of building a
    // new one each time.
    val store = remember(context) { PronunciationRuleStore(context) }
    // Keyed on the store: if a new store is ever made, or the screen leaves, Compose runs the
    // dispose step of what StoreDisposable returns for the old one.
    DisposableEffect(store) { StoreDisposable(store) }
    // collectAsState without an initial value works only on a StateFlow; readers of this state
    // recompose on every new rule list.
    val rules = store.rules.collectAsState()
    val phrase = remember { mutableStateOf("") }
    val replacement = remember { mutableStateOf("") }
    val caseSensitive = remember { mutableStateOf(false) }
    // Starts null, with no rule id set.
    val editingId = remember { mutableStateOf<String?>(null) }
    // Rebuilt on each recomposition but always given the same remembered states, then called with
    // the Scaffold's padding.
    val content = PronunciationRulesContent(phrase, replacement, caseSensitive, onPreviewClick, store, editingId, rules)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { PronunciationRulesTitle() },
                navigationIcon = { IconButton(onClick = onBack, content = { ReaderToolsBackIcon() }) },
            )
        },
    ) { padding -> content(padding) }
}

/** One rule: phrase → replacement, an enabled switch, Edit (fills the editor) and Delete. */
@Composable
internal fun LazyItemScope.RuleListItem(
    rule: PronunciationRule,
    editingId: MutableState<String?>,
    phrase: MutableState<String>,
    replacement: MutableState<String>,
    caseSensitive: MutableState<Boolean>,
    store: PronunciationRuleStore,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the text all width the switch and buttons leave, so long rules wrap
        // rather than push the controls off.
        Column(modifier = Modifier.weight(1f)) {
            Text("${rule.phrase} → ${rule.replacement}", style = MaterialTheme.typography.bodyLarge)
        }
        // The switch is driven only by rule.enabled, so it shows a new position only once a rule
        // with a changed value is passed in.
        Switch(checked = rule.enabled, onCheckedChange = PronunciationRuleToggle(store, rule))
        // Gets the four editor states so it can write into the same values the screen holds.
        TextButton(
            onClick = PronunciationRuleEditFill(rule, editingId, phrase, replacement, caseSensitive),
            content = { PronunciationRuleEditLabel(this) },
        )
        // The label only draws text; the store and rule given to PronunciationRuleDelete are what
        // tie the tap to this rule.
        TextButton(onClick = PronunciationRuleDelete(store, rule), content = { PronunciationRuleDeleteLabel(this) })
    }
}
