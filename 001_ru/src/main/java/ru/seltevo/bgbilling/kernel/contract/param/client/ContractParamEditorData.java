package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityType;

/**
 * Данные для диалогов редактирования.
 */
public class ContractParamEditorData
{
    // тип сущности-владельца параметра: договор, новый договор, объект
    protected EntityType entityType = EntityType.CONTRACT_PARAMETER;

    // id владельца параметра (id договора или id объекта)
    protected int objectId;

    // id договора
    protected int contractId;

    // id параметра
    protected int parameterId;

    // название параметра
    protected String parameterTitle;

    // ссылка на контекст клиента для использования веб-сервисов
    protected ClientContext clientContext;

    // значение параметра
    protected EntityAttr value;


    /**
     * Defaults to CONTRACT_PARAMETER. The dialogs switch on it: contract parameters are saved on
     * the server at once, new-contract ones are only kept in value, and object ones use objectId.
     */
    public void setEntityType(EntityType entityType)
    {
        this.entityType = entityType;
    }


    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }


    public void setObjectId(int objectId)
    {
        this.objectId = objectId;
    }


    public void setParameterId(int parameterId)
    {
        this.parameterId = parameterId;
    }


    public void setParameterTitle(String parameterTitle)
    {
        this.parameterTitle = parameterTitle;
    }


    public void setClientContext(ClientContext clientContext)
    {
        this.clientContext = clientContext;
    }


    /**
     * The list dialog casts this to EntityAttrList and the multi-list dialog to
     * EntityAttrMultiList, so a value of another type makes the cast throw while loading.
     */
    public EntityAttr getValue()
    {
        return value;
    }


    public void setValue(EntityAttr value)
    {
        this.value = value;
    }
}
