package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос сообщений для страницы баланса договора в личном кабинете: обработчики добавляют тексты.
 */
public class ContractWebMessagesEvent
    extends Event
{
    private final List<String> messages = new ArrayList<>();

    public ContractWebMessagesEvent( int contractId )
    {
        super( 0, contractId, 0 );
    }

    public List<String> getMessages()
    {
        return messages;
    }
}
