/*
 * Server web service for admin tasks. It resolves contracts into id/title pairs, returns the
 * cached module list, and runs a caller-supplied SELECT to collect one named column's values as
 * strings. The two contract methods read through getConnection() from AbstractService, and
 * getModules reads only ModuleCache.
 */
package ru.seltevo.bgbilling.kernel.admin.server.service;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import jakarta.jws.WebService;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.common.bean.FieldNameSQL;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Сервис для взаимодействия с администрированием.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.common.service.AdminService")
public class AdminServiceImpl
    extends AbstractService
    implements AdminService
{
    @Override
    public List<IdTitle> getContractEntries( String values, boolean byTitle )
        throws BGException, BGMessageException
    {
        List<Contract> result = new ArrayList<>();
        // try-with-resources closes the ContractManager once the lookup ends. When byTitle is
        // true, values is split by Utils.toList and matched as titles; otherwise it is passed
        // whole to getContracts.
        try (ContractManager contractManager = new ContractManager( getConnection() ))
        {
            if( byTitle )
            {
                result = contractManager.getContractsByTitles( Utils.toList( values ) );
            }
            else
            {
                result = contractManager.getContracts( values );
            }
        }

        // Stream.toList returns an unmodifiable list, which is empty when no contract matched.
        return result.stream().map(contract -> new IdTitle(contract.getId(), contract.getTitle())).toList();
    }

    @Override
    public List<BGModule> getModules() throws BGException, BGMessageException {
        // Served from the ModuleCache singleton, with no database access here.
        return ModuleCache.getInstance().getModulesList();
    }

    @Override
    public List<String> getContractEntriesFromSqlQuery( String query, FieldNameSQL fieldNameSQL )
            throws BGException, BGMessageException {
        if (query == null) {
            throw new BGMessageException("query == null");
        }
        if (fieldNameSQL == null) {
            throw new BGMessageException("fieldNameSQL == null");
        }
        // The check upper-cases only a copy of the query, so "select id from t" passes and is run
        // as written. The trailing space is required, so "SELECT*" or "SELECT" followed by a
        // newline is rejected.
        if (query.isEmpty() || !query.toUpperCase().startsWith("SELECT ")) {
            throw new BGMessageException("пустой запрос или запрос начинается не с 'SELECT '");
        }

        List<String> result = new ArrayList<>();

        try {
            try (Statement st = getConnection().createStatement();
                 ResultSet rs = st.executeQuery(query)) {
                while (rs.next()) {
                    // The column is read by the enum constant's name in lower case: a constant
                    // named ID reads column "id". The query must return a column or alias with
                    // that label.
                    result.add(rs.getString(fieldNameSQL.name().toLowerCase()));
                }
            }
        } catch (Exception ex) {
            // Any failure, including SQLException, reaches the caller as BGException after
            // try-with-resources has closed the result set and statement.
            throw new BGException(ex);
        }
        return result;
    }
}
