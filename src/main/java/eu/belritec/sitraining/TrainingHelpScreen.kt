/*
 * Renders an offline help screen that switches between browsing topics and searching all help
 * steps, depending on whether the search text is blank. The selected topic id and the query are
 * kept with rememberSaveable. Search results are recomputed only when the query changes. Both
 * modes draw each step through HelpStepCard: browse mode passes a step number, and search mode
 * passes the owning topic's label instead.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TrainingHelpScreen(initialTopic: String, onClose: () -> Unit) {
    // initialTopic only seeds the first composition; after that the saved value wins, so a later
    // change to the parameter does not switch the topic.
    var topicId by rememberSaveable { mutableStateOf(initialTopic) }
    var query by rememberSaveable { mutableStateOf("") }
    // Looked up again on every recomposition rather than remembered, so it always follows the
    // current topicId.
    val topic = TrainingHelpContent.topic(topicId)
    // Keyed on query, so the search runs once per distinct text and not on recompositions caused
    // by scrolling or chip taps. It still runs for a blank query, but that result is not shown.
    val results = remember(query) { TrainingHelpContent.search(query) }
    val scroll = rememberScrollState()
    // Jump back to the top whenever the topic changes or search mode toggles.
    LaunchedEffect(topicId, query.isNotBlank()) { scroll.scrollTo(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Помощ · SI Training", style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onClose) { Text("Назад") }
        }
        Text(
            "Указания за текущото приложение · достъпни и без интернет.",
            style = MaterialTheme.typography.bodySmall,
        )

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Търси в помощта") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // A whitespace-only query counts as blank, so typing only spaces keeps the topic browser
        // visible instead of showing an empty result list.
        if (query.isNotBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "Намерени указания: ${results.size}",
                    style = MaterialTheme.typography.titleSmall,
                )
                // Clearing the query returns the screen to browse mode, and it flips the scroll
                // effect's key, so the page jumps back to the top.
                TextButton(onClick = { query = "" }) { Text("Нулирай") }
            }

            if (results.isEmpty()) {
                Text(
                    "Няма резултати. Пробвай с друга дума, например „четец“, „приключи“ или „сайт“.",
                )
            } else {
                // Results can come from several topics, so each card is labelled with its topic
                // instead of being numbered.
                results.forEach { (topic, step) ->
                    HelpStepCard(step = step, section = topic.label)
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TrainingHelpContent.topics.forEach { option ->
                    FilterChip(
                        selected = topic.id == option.id,
                        onClick = { topicId = option.id },
                        label = { Text(option.label) },
                    )
                }
            }

            Text(topic.description, style = MaterialTheme.typography.titleMedium)
            // Numbers are one-based. For example, the step at index 2 is shown as "3. " followed
            // by its title.
            topic.steps.forEachIndexed { index, step ->
                HelpStepCard(step = step, number = index + 1)
            }

            // Hidden on the "issues" topic itself, where the button would only point back to the
            // current page.
            if (topic.id != "issues") {
                OutlinedButton(
                    onClick = { topicId = "issues" },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Не получи → виж проблемите")
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun HelpStepCard(step: TrainingHelpStep, number: Int? = null, section: String? = null) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Only search results pass a section, so browse-mode cards have no label line.
            if (section != null) {
                Text(
                    section,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                (number?.let { "$it. " } ?: "") + step.title,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(step.details, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
