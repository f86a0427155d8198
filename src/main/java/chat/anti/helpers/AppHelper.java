package chat.anti.helpers;

// imports A
// imports B
// imports C

/**
 * The app's shared static helpers: user and session, chats and messages, dialogs, formatting,
 * prices and logging, as the screens, adapters and tasks call them.
 */
public class AppHelper {

    // ==== part A ====
    // ==== end of part A ====

    // ==== part B ====
    // ==== end of part B ====

    // ==== part C ====
    // ==== end of part C ====
}
