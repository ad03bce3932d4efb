/*
 * Event raised before a contract parameter changes, carrying the user, contract, parameter id and
 * new value, plus an error slot that handlers can fill through setError. When the new value
 * arrives as an EntityAttr, the constructor keeps it and also converts it to the older value form.
 * Handlers can then read either getEntityAttr or getValue.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractEmailParamValue;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamItem;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrType;

/**
 * Событие перед изменением любого договорного параметра.
 *
 */
@XmlRootElement
public class ContractParamBeforeChangeEvent extends LocalEvent
{
    private int paramId;
    private Object value;
    /**
     * Starts null; a handler sets it to report a problem with the change.
     */
    private String error;
    private EntityAttr entityAttr;

    protected ContractParamBeforeChangeEvent()
    {
    }

    public ContractParamBeforeChangeEvent(int userId, int contractId, int parameterId, Object value)
    {
        // LocalEvent receives 0 first, then contractId before userId, which is the reverse of this
        // constructor's parameter order.
        super(0, contractId, userId);
        this.paramId = parameterId;
        // For any other value type, value is stored as given and entityAttr stays null.
        if(value instanceof EntityAttr) {
            entityAttr = (EntityAttr)value;
            // конвертируем в старый объект
            this.value = convertEntityAttrToOldValue(entityAttr);
        } else {
            this.value = value;
        }
    }

    @Override
    public String getError()
    {
        return error;
    }

    @Override
    public void setError( String error )
    {
        this.error = error;
    }

    public int getParamId() {
        return paramId;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns null unless the constructor received an EntityAttr.
     */
    public EntityAttr getEntityAttr() {
        return entityAttr;
    }

    /**
     * Returns null for null input. The branch is chosen from the attribute's type code: simple
     * types return their inner value, while address, email, phone and multi-list types are rebuilt
     * as the older bean classes.
     */
    static Object convertEntityAttrToOldValue(final EntityAttr entityAttr) {
        if(entityAttr == null) {
            return null;
        }
        switch(EntitySpecAttrType.getEntitySpecAttrType(entityAttr.getType())) {
            case DATE:
                return ((EntityAttrDate)entityAttr).getValue();
            case TEXT:
                return ((EntityAttrText)entityAttr).getValue();
            case LIST:
                return ((EntityAttrList)entityAttr).getValue();
            case BOOLEAN:
                return ((EntityAttrBoolean)entityAttr).getValue();
            case CONTRACT:
                return ((EntityAttrContract)entityAttr).getValue();
            case ADDRESS: {
                EntityAttrAddress a = (EntityAttrAddress)entityAttr;
                // Every address field is copied across, and the attribute's title becomes the
                // address string.
                ContractAddressParamValue value = new ContractAddressParamValue();
                value.setHouseId(a.getHouseId());
                value.setFlat(a.getFlat());
                value.setRoom(a.getRoom());
                value.setPod(a.getPod());
                value.setFloor(a.getFloor());
                value.setComment(a.getComment());
                value.setFormatKey(a.getFormatKey());
                value.setAddress(a.getTitle());
                return value;
            }
            case EMAIL: {
                EntityAttrEmail a = (EntityAttrEmail)entityAttr;
                ContractEmailParamValue value = new ContractEmailParamValue();
                // The attribute supplies only the email text, so the id is fixed at 0 and the mail
                // set is empty.
                value.setEmailId(0);
                value.setEmail(a.getData());
                value.setMailSet(Collections.emptySet());
                return value;
            }
            case PHONE: {
                EntityAttrPhone a = (EntityAttrPhone)entityAttr;
                PhoneParamValue value = new PhoneParamValue();
                // A null contact list yields no phone items. Each item gets an empty format
                // string, and the phones string is set from getData in either case.
                if (a.getContactList() != null) {
                    for (EntityAttrPhone.PhoneContact contact : a.getContactList()) {
                        PhoneParamItem item = new PhoneParamItem();
                        item.setPhone(contact.getPhone());
                        item.setFormat("");
                        item.setComment(contact.getComment());
                        value.addPhoneItem(item);
                    }
                }
                value.setPhones(a.getData());
                return value;
            }
            case MULTILIST: {
                EntityAttrMultiList a = (EntityAttrMultiList)entityAttr;
                MultiListParamValues value = new MultiListParamValues();
                // The multi-list value is rebuilt by parsing the attribute's title text.
                value.parseTitleValue(a.getTitle());
                return value;
            }
            default:
                // Unrecognised types come back as the EntityAttr itself, so getValue may still
                // return an EntityAttr.
                return entityAttr;
        }
    }
}
