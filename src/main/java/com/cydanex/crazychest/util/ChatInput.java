package com.cydanex.crazychest.util;

import com.cydanex.crazychest.task.Scheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Asks a player for one line in chat: the fallback of the editor's prompts when dialogs are not
 * available. The line is kept out of public chat; "cancel" cancels, leaving the server drops it.
 */
public final class ChatInput implements Listener {

    private static final String CANCEL_WORD = "cancel";

    /** One pending question: what to do with the answer, and what to do instead when cancelled. */
    private record Question(Consumer<String> answer, Runnable cancelled) {
    }

    /** At most one question per player; written from the menus, read from the async chat thread. */
    private static final Map<UUID, Question> pending = new ConcurrentHashMap<>();

    private ChatInput() {
    }

    /** Registers the chat and quit listener; called once in onEnable. */
    public static void init(Plugin plugin) {
        Bukkit.getPluginManager().registerEvents(new ChatInput(), plugin);
    }

    /**
     * Sends the prompt (already coloured) and waits for the player's next chat line. A question
     * still open for the player is replaced.
     */
    public static void ask(Player player, String prompt, Consumer<String> answer, Runnable cancelled) {
        pending.put(player.getUniqueId(), new Question(answer, cancelled));
        player.sendMessage(prompt);
    }

    // LOWEST, so the line is taken out of chat before other plug-ins format or relay it.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Question question = pending.remove(player.getUniqueId());
        if (question == null) return;
        event.setCancelled(true);
        String line = event.getMessage().trim();
        // The chat event runs off the tick thread: the answer is handed on the player's scheduler.
        Scheduler.get().entity(player, () -> {
            if (line.equalsIgnoreCase(CANCEL_WORD)) {
                question.cancelled().run();
            } else {
                question.answer().accept(line);
            }
        }, null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pending.remove(event.getPlayer().getUniqueId());
    }
}
