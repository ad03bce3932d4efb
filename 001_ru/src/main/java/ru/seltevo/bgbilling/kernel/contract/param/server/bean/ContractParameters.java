/*
 * Turns a contract's parameter values into display strings keyed by parameter id. A parameter
 * group id resolves to a set of parameter ids, and the preferences for those ids are kept only
 * when readable or writable. The preference list is then reduced to an id set for the value
 * lookup. The lookup reads entity attributes through the contract DAO, and address, single-list
 * and multi-list values through the parameter manager, converting each kind to text in a fixed
 * sequence. The caller owns the connection; only the parameter manager is closed here.
 */
package ru.seltevo.bgbilling.kernel.contract.param.server.bean;

import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

public class ContractParameters
{
    /**
     * Any group id of zero or below yields null rather than an empty set, so callers must treat
     * null as "no group".
     */
    public static Set<Integer> getContractParameterIdsInGroup(int contractParamGroupId, Connection con) throws BGException
    {
        Set<Integer> ids = null;

        if (contractParamGroupId > 0)
        {
            ContractParameterGroupManager groupManager = new ContractParameterGroupManager(con);
            ids = groupManager.getParameterSetInGroup(contractParamGroupId);
        }

        return ids;
    }

    /**
     * Keeps the DAO's order and drops each preference that has neither the read nor the write
     * flag.
     */
    public static List<ContractParameterPref> getContractParameterPrefList(Set<Integer> ids, Connection con) throws BGException
    {
        List<ContractParameterPref> list = new ArrayList<>();
        ContractParameterPrefDao dao = new ContractParameterPrefDao(con);
        try
        {
            for (ContractParameterPref cpp : dao.getContractParameterPrefList(ids))
            {
                if (cpp.isRead() ||
                        cpp.isWrite())
                {
                    list.add(cpp);
                }
            }
        }
        finally
        {
            // The DAO is closed once its result has been copied into the filtered list, or on failure.
            dao.close();
        }

        return list;
    }

    /**
     * The read/write filter is repeated here, so a list not produced by
     * getContractParameterPrefList is filtered too. Duplicate ids collapse in the set.
     */
    public static Map<Integer, String> getContractParameterValue(List<ContractParameterPref> list, int contractId, Connection con) throws BGException
    {
        Set<Integer> ids = new HashSet<>();
        for (ContractParameterPref cpp : list)
        {
            if (cpp.isRead() ||
                    cpp.isWrite())
            {
                ids.add(cpp.getId());
            }
        }

        return getContractParameterValue(ids, contractId, con);
    }

    /**
     * Conversion passes run in this order: text, address, e-mail, boolean, date, single list,
     * phone, multi-list. If one id appears in more than one source, the later pass overwrites the
     * earlier value. An id with no value, or with a null boolean, date or list value, is absent
     * from the result.
     */
    public static Map<Integer, String> getContractParameterValue(Set<Integer> ids, int contractId, Connection con) throws BGException
    {
        Map<Integer, String> paramValue = new HashMap<>();

        ContractDao contractDao = new ContractDao(con, 0);
        ContractParameterManager contractParameterManager = new ContractParameterManager(con);
        try
        {

        // One fetch of entity attributes is reused by the text, e-mail, boolean, date and phone
        // passes below.
        Map<Integer, EntityAttr> paramValueMap = contractDao.getContractParameters(contractId,ids);

        // текст
        for (Map.Entry<Integer, EntityAttr> entry : paramValueMap.entrySet())
        {
            if (entry.getValue() instanceof EntityAttrText)
                paramValue.put(entry.getKey(), ((EntityAttrText)entry.getValue()).getValue());
        }

        for (Map.Entry<Integer, ContractAddressParamValue> entry : contractParameterManager.getAddressParamMap(contractId, ids).entrySet())
        {
            ContractAddressParamValue addressParamValue = entry.getValue();
            if(addressParamValue != null)
            {
                paramValue.put(entry.getKey(), addressParamValue.getAddress());
            }
        }

        for (Map.Entry<Integer, EntityAttr> entry : paramValueMap.entrySet())
        {
            if (entry.getValue() instanceof EntityAttrEmail)
            {
                // Trimming before the newline replacement stops a trailing newline from becoming a
                // dangling "; ". For example, "a@x\nb@x\n" becomes "a@x; b@x", and "<" and ">"
                // become "&lt;" and "&gt;" for HTML output.
                String emails = ((EntityAttrEmail)entry.getValue()).toString().trim();
                emails = emails.replaceAll("\n", "; ");
                emails = emails.replaceAll("<", "&lt;");
                emails = emails.replaceAll(">", "&gt;");

                paramValue.put(entry.getKey(), emails);
            }
        }

        // Да/нет
        for (Map.Entry<Integer, EntityAttr> entry : paramValueMap.entrySet())
        {
            if (entry.getValue() instanceof EntityAttrBoolean)
            {
                Boolean flagParamValue = ((EntityAttrBoolean)entry.getValue()).getValue();
                if(flagParamValue != null)
                {
                    // True and false map to the Russian words for on and off; a null flag leaves
                    // the id out.
                    paramValue.put(entry.getKey(), flagParamValue ? "включено" : "выключено");
                }
            }
        }

        // дата
        DateFormat format = TimeUtils.getDateFormat("dd.MM.yyyy");
        // Dates use day.month.four-digit-year with zero padding, e.g. the fifth day of March gives
        // "05.03." followed by the year.
        for (Map.Entry<Integer, EntityAttr> entry : paramValueMap.entrySet())
        {
            if (entry.getValue() instanceof EntityAttrDate)
            {
                Date dateParamValue = ((EntityAttrDate)entry.getValue()).getValue();
                if(dateParamValue != null)
                {
                    paramValue.put(entry.getKey(), TimeUtils.format(dateParamValue, format));
                }
            }
        }

        // Выпадающий список
        for (Map.Entry<Integer, ListParamValue> entry : contractParameterManager.getListParamValueMap(contractId, ids).entrySet())
        {
            ListParamValue listParamValue = entry.getValue();
            if(listParamValue != null)
            {
                paramValue.put(entry.getKey(), listParamValue.toString());
            }
        }

        for (Map.Entry<Integer, EntityAttr> entry : paramValueMap.entrySet())
        {
            if (entry.getValue() instanceof EntityAttrPhone)
            {
                EntityAttrPhone attrPhone = (EntityAttrPhone)entry.getValue();
                if(attrPhone != null)
                {
                    paramValue.put(entry.getKey(), attrPhone.toString());
                }
            }
        }

        // Список с множественным выбором
        for (Map.Entry<Integer, MultiListParamValues> entry : contractParameterManager.getMultiListParamValueMap(contractId, ids).entrySet())
        {
            MultiListParamValues listParamValue = entry.getValue();
            if (listParamValue != null)
            {
                // Multi-list values use toStringValue rather than toString, unlike the single-list
                // pass above.
                paramValue.put(entry.getKey(), listParamValue.toStringValue());
            }
        }

        return paramValue;
        }
        finally
        {
            // The finally block closes the manager after the return value is computed, and also
            // when any pass throws.
            contractParameterManager.close();
        }
    }
}
