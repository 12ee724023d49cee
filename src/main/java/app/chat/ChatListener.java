package app.chat;

/**
 * The chat client as ChatConnection sees it (ChatClient implements it).
 */
public interface ChatListener {
}
