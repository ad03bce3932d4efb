/*
 * Web-service endpoint for a contract's objects: it lists and pages them, loads one by id, saves,
 * deletes, clones and reorders them, and builds a readable view of one object's parameter values.
 * Object reads and writes go through a ContractObjectDao, and stored parameter values through a
 * ParamValueManager; both are built once in init on the service's connection and the caller's
 * userId. The delete lookup and the parameter view build their own managers on that same
 * connection. Saving checks dates through ClosedDateChecker. Saving, cloning and deleting queue
 * add, update or delete events with context.publishAfterCommit, and deleting also sends an
 * ObjectMoveEvent at once.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.service;

import seltevo.billing.server.contract.object.bean.AddressParamValue;
import seltevo.billing.server.contract.object.bean.DateParamValue;
import seltevo.billing.server.contract.object.bean.FlagParamValue;
import seltevo.billing.server.contract.object.bean.ListParamValue;
import seltevo.billing.server.contract.object.bean.ListValueManager;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;
import seltevo.billing.server.contract.object.bean.ParamManager;
import seltevo.billing.server.contract.object.bean.ParamValue;
import seltevo.billing.server.contract.object.bean.ParamValueManager;
import seltevo.billing.server.contract.object.bean.TextParamValue;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectParameterDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractDeleteObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractUpdateObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService")
public class ContractObjectServiceImpl
    extends AbstractService
    implements ContractObjectService
{
    /**
     * Built in init from the service connection and userId. Every object read and write below goes
     * through it, except the delete lookup and the parameter view.
     */
    private ContractObjectDao contractObjectDao;
    private ParamValueManager paramValueManager;

    /**
     * Runs once after the container has set the service up, so getConnection() and userId are read
     * here and both helpers keep that connection for the life of this instance.
     */
    @PostConstruct
    protected void init()
    {
        contractObjectDao = new ContractObjectDao(getConnection(), userId);
        paramValueManager = new ParamValueManager(getConnection());
    }

    @Override
    public List<ContractObject> contractObjectList(int contractId)
        throws BGException
    {
        return contractObjectDao.list(contractId);
    }

    /**
     * The result is created here with an empty list and the caller's page, handed to the DAO
     * together with the title and type filters, and the same object is returned.
     */
    @Override
    public SearchResult<ContractObject> contractObjectTable(int contractId, String filterTitle, int filterType, Page page)
        throws BGException
    {
        SearchResult<ContractObject> searchResult = new SearchResult<ContractObject>();
        searchResult.setList(new ArrayList<ContractObject>());
        searchResult.setPage(page);

        contractObjectDao.contractObjectTable(searchResult, contractId, filterTitle, filterType);

        return searchResult;
    }

    @Override
    public ContractObject contractObjectGetById(int objectId)
        throws BGException
    {
        return contractObjectDao.get(objectId);
    }

    /**
     * Creates the object when its id is zero or negative and otherwise updates it. An existing
     * object must still be found and must keep its type id; a changed type is refused before
     * anything is written.
     */
    @Override
    public int contractObjectUpdate(ContractObject contractObject)
        throws BGException
    {
        Date dateFromOld = null;
        Date dateToOld = null;

        boolean isNewObject = contractObject.getId() <= 0;

        if( !isNewObject )
        {
            ContractObject old = contractObjectDao.get(contractObject.getId());
            if( old == null )
                throw new BGMessageException("Объект не найден");

            if( old.getTypeId() != contractObject.getTypeId() )
                throw new BGMessageException("Передан неверный тип объекта!");

            dateFromOld = old.getDateFrom();
            dateToOld = old.getDateTo();
        }

        // For a new object the old dates stay null, so the checker sees only the new period; for
        // an existing one it gets both the old and the new dates. The check runs only when
        // getClosePeriodDateIfChecking returns a date for this action and user.
        Calendar closedDate = null;

        if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking(
            "ActionObjectUpdate",
            0, userId ) )
            != null )
        {
            ClosedDateChecker.checkDatesForUpdate( closedDate, dateFromOld,
                dateToOld, contractObject.getDateFrom(), contractObject.getDateTo());
        }

        // Saved before the event is queued, so the event carries the object as the DAO left it.
        contractObjectDao.update(contractObject);

        if( isNewObject )
        {
            context.publishAfterCommit(new ContractAddObjectEvent(userId, contractObject));
        }
        else
        {
            context.publishAfterCommit(new ContractUpdateObjectEvent(userId, contractObject));
        }

        // For a new object this is whatever id the update call leaves on the passed object.
        return contractObject.getId();
    }

    /**
     * The object is looked up first, so a missing id fails with a message, and the delete event
     * can still carry the object and its contract id after the row is gone.
     */
    @Override
    public void contractObjectDelete(int objectId)
        throws BGException
    {
        ContractObject object = new ObjectManager(getConnection()).getObject(objectId);
        if( object == null )
            throw new BGMessageException("Объект не найден");
        // Removes the object row first, then its stored parameter values.
        contractObjectDao.delete(objectId);
        paramValueManager.deleteActivityParamValues(objectId);

        // Sent at once through EventProcessor, unlike the delete event below, which is queued for
        // after the commit; the last argument is passed as 0.
        EventProcessor.getInstance().request(new ObjectMoveEvent(userId, object.getContractId(), objectId, 0));

        context.publishAfterCommit(new ContractDeleteObjectEvent(userId, object));
    }

    /**
     * Copies contract, title, spec, type and attributes into a new object, and the dates only when
     * clonePeriod is true. Unlike contractObjectUpdate, no closed-date check is made here.
     */
    @Override
    public void contractObjectClone(int objectId, boolean clonePeriod)
        throws BGException
    {
        ContractObject original = contractObjectDao.get(objectId);
        if( original == null )
            throw new BGMessageException("Объект не найден");

        ContractObject copy = new ContractObject();
        copy.setContractId(original.getContractId());
        copy.setTitle(original.getTitle());
        copy.setEntitySpecId(original.getEntitySpecId());
        copy.setTypeId(original.getTypeId());
        copy.setEntityAttributes(original.getEntityAttributes());
        if( clonePeriod )
        {
            copy.setDateFrom(original.getDateFrom());
            copy.setDateTo(original.getDateTo());
        }

        // No id is set on the copy, so it is saved as a new object. The id it holds afterwards is
        // the target for the parameter copy, which is why the values are copied only after this
        // call.
        contractObjectDao.update(copy);

        paramValueManager.copyObjectParams(objectId, copy.getId());

        context.publishAfterCommit(new ContractAddObjectEvent(userId, copy));
    }

    @Override
    public void contractObjectOrder(int objectId, boolean up)
        throws BGException
    {
        contractObjectDao.orderObject(objectId, up);
    }

    /**
     * Builds one row per parameter of the object's type, in the order TypeParamManager returns
     * them, with the value rendered as text. A missing object or type yields an empty list rather
     * than an error.
     */
    @Override
    public List<ContractObjectParameterDTO> contractObjectParameters(int objectId)
        throws BGException, BGMessageException
    {
        List<ContractObjectParameterDTO> list = new ArrayList<ContractObjectParameterDTO>();
        Connection con = getConnection();
        ContractObject object = new ObjectManager(con).getObject(objectId);
        if( object == null )
        {
            return list;
        }

        ObjectType type = new ObjectTypeManager(con).getType(object.getTypeId());
        if( type == null )
        {
            return list;
        }

        // All lookups are loaded in full before the loop, so inside it only the permission check
        // is made per parameter.
        final Map<Integer, ListValue> listValuesMap = new ListValueManager(con).getValuesMap();
        final Map<Integer, ObjectParam> paramMap = new ParamManager(con).getParamMap();
        final List<TypeParam> typeParamList = new TypeParamManager(con).getTypeParamList(type.getId());
        final Map<Integer, ParamValue> valuesByParamId = new ParamValueManager(con).getObjectParamMap(objectId);

        for( TypeParam typeParam : typeParamList )
        {
            // Type parameters whose definition is not in paramMap are skipped, so the result can
            // be shorter than the type's parameter list.
            final ObjectParam objectParam = paramMap.get(typeParam.getParamId());
            if( objectParam == null )
                continue;

            // Stays empty when no value is stored or the parameter's type id is outside 1 to 5.
            String valueData = "";
            final ParamValue value = valuesByParamId.get(objectParam.getId());

            // Checked per parameter and user. A denied parameter still gets a row, but its value
            // is replaced by the hidden marker even when nothing is stored.
            boolean parameterAllowed
                = PermissionOfRoles.checkReadObjectParameter(objectParam.getId(), userId);
            if( parameterAllowed )
            {
                if( value != null )
                {
                    // типы параметров: 1 - текст, 2 - список, 3 - дата, 4 - адрес, 5 - флаг
                    switch( objectParam.getTypeId() )
                    {
                        case 1:
                            valueData = ((TextParamValue)value).getValue();
                            break;
                        case 2:
                            final ListValue listValue = listValuesMap.get(((ListParamValue)value).getValue());
                            // The stored value is a list item id. If that id is missing from the
                            // loaded list values, for example 7 when there is no item 7, the row
                            // shows ??? instead of a title.
                            valueData = listValue != null ? listValue.getTitle() : "???";
                            break;
                        case 3:
                            valueData = TimeUtils.formatDate(((DateParamValue)value).getValue());
                            break;
                        case 4:
                            valueData = (((AddressParamValue)value).getAddress());
                            break;
                        case 5:
                            valueData = String.valueOf(((FlagParamValue)value).getValue());
                            break;
                    }
                }
            }
            else
            {
                valueData = "<СКРЫТО>";
            }

            // The fourth argument is one of two fixed strings, chosen by whether the parameter
            // keeps history.
            list.add(new ContractObjectParameterDTO(objectParam.getId(), objectParam.getTypeId(), objectParam.getTitle(),
                objectParam.isHistory() ? "loopa" : "loopa_fade", valueData));
        }

        return list;
    }
}
