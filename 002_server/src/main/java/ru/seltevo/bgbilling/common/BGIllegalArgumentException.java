package ru.seltevo.bgbilling.common;

/**
 * A request parameter is missing or has a wrong value.
 */
public class BGIllegalArgumentException extends BGException {
    public BGIllegalArgumentException() {
        // The text is always this fixed one and never names the parameter.
        super("Неверные параметры запроса");
    }
}
