/*
 * Keeps the agent chat as a StateFlow and passes user text, confirmations and cancellations to the
 * engine. send and confirm add the user's bubble, set busy, then launch a coroutine that adds the
 * engine's replies, or a warning bubble built from any thrown error, and clears busy. While busy,
 * new sends and confirms are ignored. The handled set stops a pending id from being confirmed or
 * cancelled twice.
 */
package com.renvato.angu.ui.agent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renvato.angu.bot.agent.AgentEngine
import com.renvato.angu.bot.agent.AgentMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AgentViewModel(
    private val engine: AgentEngine,
    private val brainLabel: () -> String,
) : ViewModel() {

    /**
     * Starts with the engine's help message; clear restores exactly this state.
     */
    private val _ui = MutableStateFlow(
        AgentUiState(messages = listOf(engine.help())),
    )
    val ui: StateFlow<AgentUiState> = _ui.asStateFlow()

    val modeLabel: String get() = brainLabel()

    /**
     * The common flow. [showAsUser] shows another text as the user's bubble;
     * without it, `#` commands are not shown.
     */
    fun send(text: String, showAsUser: String? = null) {
        val t = text.trim()
        if (t.isEmpty() || _ui.value.busy) return
        // Example: "#reset" with no showAsUser adds no bubble, "hi" shows "hi", and a given
        // showAsUser is shown even for # commands.
        val displayed = showAsUser ?: if (t.startsWith("#")) null else t
        _ui.value = _ui.value.copy(
            messages = _ui.value.messages + listOfNotNull(displayed?.let { AgentMessage(true, it) }),
            busy = true,
        )
        viewModelScope.launch {
            val replies = try {
                engine.handle(t)
            } catch (e: Throwable) {
                listOf(AgentMessage(false, "⚠️ ${e.message ?: "Error"}"))
            }
            _ui.value = _ui.value.copy(
                messages = _ui.value.messages + replies,
                busy = false,
            )
        }
    }

    /** Confirms a pending action. */
    fun confirm(pendingId: String) {
        // The id joins handled before the engine call, so a confirm that throws cannot be retried.
        if (pendingId in _ui.value.handled || _ui.value.busy) return
        _ui.value = _ui.value.copy(
            messages = _ui.value.messages + AgentMessage(true, "✅ Confirm"),
            busy = true,
            handled = _ui.value.handled + pendingId,
        )
        viewModelScope.launch {
            val replies = try {
                engine.confirm(pendingId)
            } catch (e: Throwable) {
                listOf(AgentMessage(false, "⚠️ ${e.message ?: "Error"}"))
            }
            _ui.value = _ui.value.copy(
                messages = _ui.value.messages + replies,
                busy = false,
            )
        }
    }

    fun cancel(pendingId: String) {
        // There is no busy check, so cancel can add messages while a reply is pending; the later
        // update reads the current value and keeps them.
        if (pendingId in _ui.value.handled) return
        _ui.value = _ui.value.copy(
            messages = _ui.value.messages + AgentMessage(true, "✖ Cancel") +
                engine.cancel(pendingId),
            handled = _ui.value.handled + pendingId,
        )
    }

    fun clear() {
        _ui.value = AgentUiState(messages = listOf(engine.help()))
    }

    companion object {
        /**
         * Lets the provider build the view model with its engine and label source.
         */
        fun factory(engine: AgentEngine, brainLabel: () -> String) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AgentViewModel(engine, brainLabel) as T
        }
    }
}
