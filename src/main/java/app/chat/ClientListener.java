package app.chat;

/**
 * Receiver of the chat client's events (service.ChatService).
 */
public interface ClientListener {
}
