package handler;

/** The base class that some handlers extend: the same as MessageHandler. */
public abstract class BaseHandler extends MessageHandler {
}
