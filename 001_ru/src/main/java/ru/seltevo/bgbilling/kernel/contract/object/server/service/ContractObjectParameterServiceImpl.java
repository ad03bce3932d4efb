/*
 * Web service for reading, changing and clearing the parameter values of contract objects. Every
 * change, including an address delete, goes through changeObjectParam. That method finds the
 * object to get its contract, sends a before-update event whose error text can stop the change,
 * writes through ParamValueManager, and passes an update event to publishAfterCommit. Reads use
 * the same manager, except for addresses, which this class loads itself with a join query. Both
 * managers are created in init on the service's connection, and every public method rejects a null
 * argument or a non-positive id with BGIllegalArgumentException.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.service;

import seltevo.billing.server.contract.object.bean.ListParamValue;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectParameterService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterBeforeUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterUpdateEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectParameterService")
public class ContractObjectParameterServiceImpl extends AbstractService implements ContractObjectParameterService {
    /**
     * Both managers are created in init and use the service's connection, so their writes go
     * through that same connection.
     */
    private ObjectManager objectManager;
    private ParamValueManager paramValueManager;

    /**
     * Runs once after the container builds the service, so the managers exist before any web
     * method is called.
     */
    @PostConstruct
    public void init() {
        objectManager = new ObjectManager(getConnection());
        paramValueManager = new ParamValueManager(getConnection());
    }

    @Override
    public AddressStruct getAddressParameterValue(int objectId, int parameterId) throws BGException, BGMessageException {
        // Bad ids are rejected before any database work.
        if (objectId <= 0 || parameterId <= 0) {
            throw new BGIllegalArgumentException();
        }

        AddressStruct address = null;

        // Left joins keep the address row even when its house or the house's area, quarter,
        // street, city or country has no row; those columns then come back null. Only the first
        // matching row is used.
        String query = "SELECT address.hid, country.title as country, street.cityid as cityid, city.title as city, "
                + "area.title as area, quarter.title as quarter, house.streetid as streetid, street.title as street, "
                + "house.frac, house.box_index, house.house, address.pod, address.floor, address.flat, address.room, "
                + "address.comment, address.format_key, address.address "
                + "FROM object_param_value_address AS address "
                + "LEFT JOIN address_house as house on address.hid=house.id "
                + "LEFT JOIN address_area as area ON house.areaid=area.id "
                + "LEFT JOIN address_quarter as quarter ON house.quarterid=quarter.id "
                + "LEFT JOIN address_street as street ON house.streetid=street.id "
                + "LEFT JOIN address_city as city ON street.cityid=city.id "
                + "LEFT JOIN address_country as country ON city.country_id=country.id "
                + "WHERE address.object_id=? AND address.param_id=? ";

        try (PreparedStatement ps = getConnection().prepareStatement(query)) {
            ps.setInt(1, objectId);
            ps.setInt(2, parameterId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    address = getAddressStruct(rs);
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        // null means no address is stored for this object and parameter.
        return address;
    }

    private AddressStruct getAddressStruct(ResultSet rs) throws BGException {
        AddressStruct result = new AddressStruct();
        try {
            result.setIndex(rs.getString("box_index"));
            result.setCountry(rs.getString("country"));
            result.setCity(rs.getString("city"));
            String area = rs.getString("area");
            result.setArea(area != null ? area : null);
            String quarter = rs.getString("quarter");
            result.setQuarter(quarter != null ? quarter : null);
            result.setStreet(rs.getString("street"));
            // The house number is read as an int, so a NULL house becomes the text "0".
            result.setHouse(String.valueOf(rs.getInt("house")));
            result.setFrac(rs.getString("frac"));
            result.setFlat(rs.getString("flat"));
            result.setRoom(rs.getString("room"));
            // A pod or floor of 0 is returned as an empty string, and so is NULL, because getInt
            // reads NULL as 0. Any other value keeps its text form.
            result.setPod(rs.getInt("pod") == 0 ? "" : rs.getString("pod"));
            result.setFloor(rs.getInt("floor") == 0 ? "" : rs.getString("floor"));
            result.setComment(rs.getString("comment"));
            result.setAddress(rs.getString("address"));
            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    @Override
    public void addressParameterValueUpdate(int contractId, EntityAttrAddress entityAttrAddress) throws BGException, BGMessageException {
        if (entityAttrAddress == null) {
            throw new BGIllegalArgumentException();
        }
        changeObjectParam(entityAttrAddress);
    }

    @Override
    public void addressParameterValueDelete(int objectId, int parameterId) throws BGException, BGMessageException {
        if (objectId <= 0 || parameterId <= 0) {
            throw new BGIllegalArgumentException();
        }

        // A delete becomes an update whose house id is -1. It goes through changeObjectParam, so
        // deletes get the same veto check and events as updates.
        EntityAttrAddress entityAttrAddress = new EntityAttrAddress(objectId, parameterId);
        entityAttrAddress.setHouseId(-1);
        changeObjectParam(entityAttrAddress);
    }

    private void changeObjectParam(EntityAttr entityAttr) throws BGException {
        // The object is looked up by the attribute's entity id. If it is missing, the caller gets
        // a message with that code and nothing is written.
        ContractObject contractObject = objectManager.getObject(entityAttr.getEntityId());
        if (contractObject == null) {
            throw new BGMessageException("Объект с кодом " + entityAttr.getEntityId() + " не найден");
        }

        int contractId = contractObject.getContractId();

        // request returns the processed event. Any listener can set an error text on it, and
        // non-blank text aborts the change before the write.
        ContractObjectParameterBeforeUpdateEvent beforeUpdate = new ContractObjectParameterBeforeUpdateEvent(userId, contractId, entityAttr);
        beforeUpdate = EventProcessor.getInstance().request(beforeUpdate);
        String error = beforeUpdate.getError();
        if (Utils.notBlankString(error)) {
            throw new BGException(error);
        }

        // Saved under the current service user's id.
        paramValueManager.updateParamValue(entityAttr, userId);

        ContractObjectParameterUpdateEvent afterUpdate = new ContractObjectParameterUpdateEvent(userId, contractId, entityAttr);
        // This event is handed to publishAfterCommit on the context, not to the event processor
        // that carried the before-update request.
        context.publishAfterCommit(afterUpdate);
    }

    @Override
    public void textParameterValueUpdate(int contractId, EntityAttrText entityAttrText) throws BGException, BGMessageException {
        if (entityAttrText == null) {
            throw new BGIllegalArgumentException();
        }
        changeObjectParam(entityAttrText);
    }

    @Override
    public void flagParameterValueUpdate(int contractId, EntityAttrBoolean entityAttrBoolean) throws BGException, BGMessageException {
        if (entityAttrBoolean == null) {
            throw new BGIllegalArgumentException();
        }
        changeObjectParam(entityAttrBoolean);
    }

    @Override
    public void dateParameterValueUpdate(int contractId, EntityAttrDate entityAttrDate) throws BGException, BGMessageException {
        if (entityAttrDate == null) {
            throw new BGIllegalArgumentException();
        }
        changeObjectParam(entityAttrDate);
    }

    @Override
    public void listParameterValueUpdate(int contractId, EntityAttrList entityAttrList) throws BGException, BGMessageException {
        if (entityAttrList == null) {
            throw new BGIllegalArgumentException();
        }
        changeObjectParam(entityAttrList);
    }

    @Override
    public int getListParameterValue(int objectId, int parameterId) throws BGException, BGMessageException {
        if (objectId <= 0 || parameterId <= 0) {
            throw new BGIllegalArgumentException();
        }

        // -1 is returned when the manager finds no list value for the object and parameter.
        int resultValue = -1;
        ListParamValue value = paramValueManager.getListParamValue(objectId, parameterId);
        if (value != null) {
            resultValue = value.getValue();
        }
        return resultValue;
    }

    @Override
    public List<ParameterHistoryEntry> getParameterHistory(int objectId, int parameterId, int parameterType) throws BGException, BGMessageException {
        if (objectId <= 0 || parameterId <= 0) {
            throw new BGIllegalArgumentException();
        }

        // Only the two ids are checked, and parameterType is passed to the manager as given.
        return paramValueManager.getParameterHistory(objectId, parameterId, parameterType);
    }

    @Override
    public void clearParameterHistory(int objectId, int parameterId, int parameterType) throws BGException, BGMessageException {
        if (objectId <= 0 || parameterId <= 0) {
            throw new BGIllegalArgumentException();
        }

        // Uses the same checks as reading history, and the manager handles the delete for the
        // given parameter type.
        paramValueManager.clearParameterHistory(objectId, parameterId, parameterType);
    }
}
