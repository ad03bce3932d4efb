package ru.seltevo.bgbilling.kernel.application.server;

/**
 * Обработчик команд, приходящих на порт команд приложения.
 */
public interface CommandListener
{
    /**
     * Описание команд обработчика, по строке на команду.
     */
    public String getCommandsHelp();

    /**
     * @return ответ на команду; пустая строка или null - команда не этого обработчика
     */
    public String executeCommand( String cmd, String param );
}
