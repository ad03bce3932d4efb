/*
 * Reads and writes contract rows and their typed parameters on one JDBC connection, extending a
 * generic entity-attribute DAO with contract-specific queries. The parameter getters delegate to
 * the inherited attribute lookups and narrow each result by type. list builds join text, WHERE
 * text and an ordered value array for the inherited list method, adding role-based domain and
 * label restrictions. createFromPattern inserts a contract under a table lock, then fills in
 * labels, status, modules, objects, services, tariffs and scripts from a pattern. addSub,
 * freeContract and updateSuperContractDependSubList keep the super/sub link columns scid and
 * sub_list consistent, and closeContract runs module check events for a contract and its dependent
 * subs before changeDate2 writes any close date.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.object.bean.ObjectManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternManager;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

/**
 * Every query runs on the connection and user id given to the constructor. The two directory
 * fields are filled once per instance, on first use.
 */
public class ContractDao
    extends AbstractEntityAttrDao<Contract>
{
    /**
     * Thrown as the text of a BGMessageException when createFromPattern finds a title clash. The
     * catch block there compares the exception message with this text to decide whether the title
     * is dropped from the pattern manager's last titles.
     */
    public static final String MESSAGE_ABOUT_DUPLICATE = "Договор с таким именем уже существует!";
    private static final Logger log4j = LogManager.getLogger();

    /**
     * Runs once when the class is loaded and constructs an anonymous
     * AddressItemModifiedEventListener whose newDao builds a ContractDao from the context's
     * connection and user id. Any Throwable, even an Error, is only logged, so loading the class
     * still succeeds.
     */
    static
    {
        try
        {
            new AddressItemModifiedEventListener()
            {
                @Override
                protected AbstractEntityAttrDao<?> newDao(ServerContext context)
                {
                    return new ContractDao(context.getConnection(), context.getUserId());
                }
            };
        }
        catch (Throwable t)
        {
            log4j.error(t.getMessage(), t);
        }
    }

    /**
     * The connection is kept for every later statement. The user id feeds permission filtering in
     * list and the status changes and events written by createFromPattern and addSub.
     */
    public ContractDao(Connection con, int userId)
    {
        super(con, 0, userId, "contract", "contract", CONTRACT_SUPPORT);
    }

    @Override
    public Directory<? extends EntitySpec> getEntitySpecDirectory() throws BGException
    {
        // Built on the first call and kept in the inherited field, so later calls return the same
        // unmodifiable directory of parameter groups.
        if( entitySpecDirectory == null )
        {
            entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractParameterGroup.class, con, 0, true);
        }
        return entitySpecDirectory;
    }

    @Override
    protected Directory<? extends EntitySpecAttr> getEntitySpecAttrDirectory() throws BGException
    {
        // Same lazy caching as the group directory, here for the attribute definitions.
        if( entitySpecAttrDirectory == null )
        {
            entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractParameterGroupAttr.class, con, 0, true);
        }
        return entitySpecAttrDirectory;
    }

    @Override
    protected Contract getFromRS(ResultSet rs, boolean loadAttributes) throws SQLException, BGException
    {
        // Maps one contract row column by column from the short database names. For example,
        // closesumma becomes the balance limit, fc the person type, scid the super contract id,
        // del the hidden flag and sub_list the dependent sub list.
        return Contract.builder()
            .setId(rs.getInt("id"))
            .setTitle(rs.getString("title"))
            .setPassword(rs.getString("pswd"))
            .setComment(rs.getString("comment"))
            .setBalanceMode(rs.getByte("mode"))
            .setBalanceLimit(rs.getBigDecimal("closesumma"))
            .setGroups(rs.getLong("gr"))
            .setPersonType(rs.getByte("fc"))
            .setParamGroupId(rs.getInt("pgid"))
            .setDateFrom(rs.getDate("date1"))
            .setDateTo(rs.getDate("date2"))
            .setHidden(rs.getBoolean("del"))
            .setSuperContractId(rs.getInt("scid"))
            .setDependSubList(rs.getString("sub_list"))
            .setBalanceSubMode(rs.getByte("sub_mode"))
            .setStatus(rs.getByte("status"))
            .setTitlePatternId(rs.getInt("title_pattern_id"))
            .setStatusTimeChange(rs.getDate("status_date"))
            .setDomainId(rs.getInt("domainId")).build();
    }

    public boolean updateContractParameter(int contractId, EntityAttr entityAttr) throws BGException
    {
        try
        {
            // SQL errors from the inherited update are rewrapped as BGException, so callers handle
            // one checked exception type. The boolean comes straight from the inherited method.
            return super.updateEntityAttribute(contractId, entityAttr);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    public boolean deleteContractParameter(int entityId, int entitySpecAttrId) throws BGException
    {
        return super.deleteEntityAttribute(entityId, entitySpecAttrId);
    }

    @Deprecated
    public void updateContractParameters(int contractId, Map<Integer, EntityAttr> entityAttributes) throws BGException
    {
        try
        {
            super.updateEntityAttributes(contractId, entityAttributes);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Используется для получения списка всего, что нашлось в БД для этого контракта
     */
    public Map<Integer, EntityAttr> getContractParameters(final int contractId, final int paramGroupId) throws BGException
    {
        Map<Integer, EntityAttr> result = null;

        // A positive group id limits the lookup to that parameter group. Zero or a negative id
        // loads every attribute stored for the contract.
        if( paramGroupId > 0 )
        {
            result = super.getEntityAttributes(paramGroupId, contractId, false);
        }
        else
        {
            result = super.getAllEntityAttributes(contractId, false);
        }
        // A null result becomes an empty map, so callers of this overload never see null.
        return result != null ? result : new HashMap<>(4);
    }

    /**
     * Используется для получения списка точно тех, что нужны
     */
    public Map<Integer, EntityAttr> getContractParameters(final int entityId, Set<Integer> entitySpecAttrIds) throws BGException
    {
        return super.getEntityAttributes(entityId, entitySpecAttrIds);
    }

    public Map<Integer, String> getContractParameterValuesForParameterIds(final int contractId, final Set<Integer> parameterIds) throws BGException
    {
        return super.getEntityValueForIds(contractId, parameterIds);
    }

    /**
     * Используется для получения точно конкретного параметра
     */
    public EntityAttr getContractParameter(final int contractId, final int parameterId) throws BGException
    {
        return super.getEntityAttribute(contractId, parameterId);
    }

    public Optional<EntityAttrText> getContractParameterText(final int contractId, final int parameterId) throws BGException
    {
        // An attribute of another type yields an empty Optional rather than a ClassCastException.
        // Each typed getter below uses the same filter-then-cast pattern.
        return super.optEntityAttribute(contractId, parameterId).filter(a -> a instanceof EntityAttrText).map(a -> (EntityAttrText)a);
    }

    public Optional<String> getContractParameterTextAsString(final int contractId, final int parameterId) throws BGException
    {
        // Empty when the parameter is absent, is not text, or holds a null value, because
        // ofNullable turns a null value into empty.
        return Optional.ofNullable(getContractParameterText(contractId, parameterId).map(a -> a.getValue()).orElse(null));
    }

    public Optional<EntityAttrDate> getContractParameterDate(final int contractId, final int parameterId) throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> a instanceof EntityAttrDate).map(a -> (EntityAttrDate)a);
    }

    public Date getContractParameterDate(final int contractId, final int parameterId, Date defaultValue) throws BGException
    {
        // The default is returned when the attribute is missing or is not a date; a stored null
        // value is returned as null, not as the default.
        return getContractParameterDate(contractId, parameterId).map(a -> a.getValue()).orElse(defaultValue);
    }

    public Optional<EntityAttrBoolean> getContractParameterBoolean(final int contractId, final int parameterId) throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> a instanceof EntityAttrBoolean).map(a -> (EntityAttrBoolean)a);
    }

    public Boolean getContractParameterBoolean(final int contractId, final int parameterId, Boolean defaultValue) throws BGException
    {
        // As with the date variant, the default covers only a missing or differently typed
        // attribute.
        return getContractParameterBoolean(contractId, parameterId).map(a -> a.getValue()).orElse(defaultValue);
    }

    public Optional<EntityAttrPhone> getContractParameterPhone(final int contractId, final int parameterId) throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> a instanceof EntityAttrPhone).map(a -> (EntityAttrPhone)a);
    }

    public String getContractParameterPhoneFirst(final int contractId, final int parameterId) throws BGException
    {
        // Returns null when the attribute is missing, is not a phone attribute or holds no
        // numbers. Otherwise it returns the first entry of the unformatted list, so the stored
        // order decides which number is used.
        return super.optEntityAttribute(contractId, parameterId)
                    .filter(a -> a instanceof EntityAttrPhone && !((EntityAttrPhone)a).getUnformattedPhoneList().isEmpty())
                    .map(a -> ((EntityAttrPhone)a).getUnformattedPhoneList().get(0))
                    .orElse(null);
    }

    public Optional<EntityAttrEmail> getContractParameterEmail(final int contractId, final int parameterId) throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> a instanceof EntityAttrEmail).map(a -> (EntityAttrEmail)a);
    }

    public String getContractParameterEmailFirst(final int contractId, final int parameterId) throws BGException
    {
        // Same rule as the phone variant: null for a missing, non-email or empty attribute, else
        // the first address.
        return super.optEntityAttribute(contractId, parameterId)
                    .filter(a -> a instanceof EntityAttrEmail && !((EntityAttrEmail)a).getAddressList().isEmpty())
                    .map(a -> ((EntityAttrEmail)a).getAddressList().get(0))
                    .orElse(null);
    }

    public Optional<String> getContractParameterEmailAsString(final int contractId, final int parameterId) throws BGException
    {
        // The whole email attribute is rendered through its toString, so several addresses come
        // back as one string.
        return Optional.ofNullable(getContractParameterEmail(contractId, parameterId).map(a -> a.toString()).orElse(null));
    }

    public Optional<EntityAttrList> getContractParameterList(final int contractId, final int parameterId) throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> a instanceof EntityAttrList).map(a -> (EntityAttrList)a);
    }

    public Optional<String> getContractParameterListAsString(final int contractId, final int parameterId) throws BGException
    {
        // A positive stored value is an item id, resolved through the list directory for this
        // parameter id. A value of zero or less falls back to the title kept on the attribute
        // itself.
        Optional<EntityAttrList> attrList = super.optEntityAttribute(contractId, parameterId).filter(a -> a instanceof EntityAttrList).map(a -> (EntityAttrList)a);
        Directory<ContractParameterListItem> directory = 
                        ServerDirectoryFactory.newUnmodifiableDirectory(ContractParameterListItem.class, con, parameterId, true);

        return Optional.ofNullable(attrList.isEmpty() ? null :
                   (attrList.get().getValue() > 0 ? directory.get(attrList.get().getValue()).getTitle() : attrList.get().getTitle()));
    }

    /**
     * @param parameterId - параметр типа email, иначе текстовый параметр с email
     */
    public String getEmailFromContractParameter(int contractId, int parameterId) throws BGException
    {
        String email = null;
        // Both ids must be at least 1, otherwise null is returned without a query. The email-typed
        // value is preferred; when the parameter is not an email attribute, the text-typed value
        // is used, and null when neither exists.
        if( contractId >= 1 && parameterId >= 1 )
        {
            email = getContractParameterEmailAsString(contractId, parameterId).orElse(getContractParameterTextAsString(contractId, parameterId).orElse(null));
        }
        return email;
    }

    @Override
    public void update(Contract contract) throws BGException
    {
        // Delegates to the inherited update, which reaches updateImpl below.
        super.update(contract);
    }

    @Override
    protected void updateImpl(Contract contract) throws BGException, SQLException
    {
        if( contract == null )
            throw new BGException("contract == null");

        // A positive id updates the existing row; zero or a negative id inserts a new one. Both
        // statements share the same SET list, so one binding sequence serves both, with WHERE id=?
        // bound last and only for updates.
        final boolean update = contract.getId() > 0;
        final String query =  (update ? "UPDATE " : "INSERT INTO ") + tableName +
                        " SET gr=?, title=?, title_pattern_id=?, pswd=?, date1=?, date2=?," +
                            " mode=?, closesumma=?, pgid=?, fc=?, comment=?, del=?, scid=?, sub_list=?, sub_mode=?," +
                            " status=?, status_date=?, domainId=?" + (update ? " WHERE id=?" : "");

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;
            ps.setLong(index++, contract.getGroups());
            // The title is trimmed before it is stored; a null title stays null.
            ps.setString(index++, contract.getTitle() != null ? contract.getTitle().trim() : null);
            ps.setInt(index++, contract.getTitlePatternId());
            ps.setString(index++, contract.getPassword());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getDateTo()));
            ps.setInt(index++, contract.getBalanceMode());
            ps.setBigDecimal(index++, contract.getBalanceLimit());
            ps.setInt(index++, contract.getParamGroupId());
            ps.setInt(index++, contract.getPersonType());
            ps.setString(index++, contract.getComment());
            ps.setBoolean(index++, contract.isHidden());
            ps.setInt(index++, contract.getSuperCid());
            ps.setString(index++, contract.getDependSubList());
            ps.setInt(index++, contract.getBalanceSubMode());
            ps.setInt(index++, contract.getStatus());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getStatusTimeChange()));
            ps.setInt(index++, contract.getDomainId());
            if (update)
                ps.setInt(index++, contract.getId());

            ps.executeUpdate();

            // For inserts the new key is read back through lastInsertId and written into the
            // passed contract, so the caller's object carries the id afterwards.
            if (!update)
                contract.setId(ServerUtils.lastInsertId(con));

            // Labels are synced after both insert and update, using the id now set on the
            // contract.
            new ContractLabelManager(con).syncLabelAndGroupContract(contract.getId());
        }
        catch (Exception e)
        {
            // Every failure, including label sync errors, leaves as BGException.
            throw new BGException(e);
        }
    }

    /**
     * @deprecated вместо этого super.updateEntityAttribute( coid, cspa );
     */
    @Deprecated
    public void updateParameter(int contractId, EntityAttr entityAttr) throws BGException
    {
        try
        {
            super.updateEntityAttribute(contractId, entityAttr);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    public boolean updatePassword(int contractId, String pswd1, String pswd2, boolean isPswdAuto)
        throws BGException
    {
        boolean result = false;
        // Manual passwords are validated against the current Setup using both values. The check
        // returns an error text, which is thrown as a BGMessageException before anything is
        // written. Automatically generated passwords skip the check.
        if( !isPswdAuto )
        {
            // проверить пароль согласно настройкам
            final String error = ContractUtils.checkPassword(Setup.getSetup(), pswd1, pswd2);
            if( error != null )
            {
                throw new BGMessageException(error);
            }
        }
        try
        {
            // The stored value is trimmed. The method returns true whenever it returns, because a
            // failed update throws instead.
            pswd1 = pswd1.trim();

            final String query = "UPDATE contract SET pswd=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, pswd1);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();
            result = true;
        }
        catch (SQLException ex)
        {
            throw new BGMessageException(ex.getLocalizedMessage());
        }
        return result;
    }

    /**
     * @deprecated берем правильный сценарий через ContractFilters.
     */
    @Deprecated
    public List<Contract> list(String title,
                               String comment,
                               int fc,
                               long groupMaskAnd,
                               int firm,
                               List<FilterEntityAttr> entityFilter,
                               boolean subContracts,
                               boolean closed,
                               boolean hidden,
                               final Page page)
                    throws BGException
    {
        // Maps the positional arguments onto ContractFilters and always sorts by title.
        ContractFilters contractFilters = ContractFilters.builder().setTitle(title).setComment(comment).setFc(fc)
                .setGroupMask(groupMaskAnd).setSubContracts(subContracts).setClosed(closed).setHidden(hidden).build();
        return list(contractFilters, entityFilter, "title", page);
    }

    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, final Page page)
        throws BGException
    {
        return list(contractFilters, entityFilter, "title", page);
    }

    /**
     * @deprecated берем правильный сценарий через ContractFilters.
     */
    @Deprecated
    public List<Contract> list(String title, String comment, int fc, long groupMaskAnd, int firm, List<FilterEntityAttr> entityFilter, boolean subContracts, boolean closed, boolean hidden, String orderBy, final Page page) throws BGException
    {
        // Same mapping as the other positional overload, but with the caller's sort column.
        ContractFilters contractFilters = ContractFilters.builder().setTitle(title).setComment(comment).setFc(fc)
                .setGroupMask(groupMaskAnd).setSubContracts(subContracts).setClosed(closed).setHidden(hidden).build();
        return list(contractFilters, entityFilter, orderBy, page);
    }

    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, final Page page, Set<Integer> labelIds, boolean inAllLabels) throws BGException
    {
        return list(contractFilters, entityFilter, "title", page, labelIds, inAllLabels);
    }

    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, String orderBy, final Page page) throws BGException
    {
        // No label restriction: labelIds is null and inAllLabels is false.
        return list(contractFilters, entityFilter, orderBy, page, null, false);
    }

    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, String orderBy, final Page page, Set<Integer> labelIds, boolean inAllLabels) throws BGException
    {
        // Today's date is compared with date2. When closed contracts are excluded, a contract
        // whose date2 is today or later still counts as open.
        final java.sql.Date sqlNow = TimeUtils.convertDateToSqlDate(new Date());

        // where collects extra conditions that are spliced into the WHERE text as they are, and sb
        // collects JOIN clauses. Neither carries placeholders, so the values list below does not
        // depend on them.
        final StringBuilder where = new StringBuilder();
        final StringBuilder sb = new StringBuilder();

        // The role filter is skipped only for an admin while the permission checker is disabled.
        // Every other user gets either the legacy parameter filter or the label and domain filter.
        if (!PermissionOfRoles.isAdmin(userId) || !PermissionOfRoles.isPermissionCheckerDisabled()) // при отключении проверки показываем всё
        {
            Optional<User> userOpt = PermissionOfRoles.getUserById(userId);
            if (userOpt.isPresent())
            {
                User user = userOpt.get();
                // A user with both a contract parameter id and a value set sees only contracts
                // whose type-8 parameter with that id equals that value. The label and domain
                // filter is then not applied.
                if (user.getContractCid() > 0 && user.getContractPid() > 0) // спец фильтрация из старого механизма - права
                {
                    sb.append("LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");
                    if (user.getContractCid() > 0 && user.getContractPid() > 0)
                    {
                        where.append(" AND par.pid=" + user.getContractPid() + " AND par.val=" + user.getContractCid());
                    }
                }
                else // фильтруем по наличию пересечения условий в настройках РИ у роли и как назначено на контракт
                {
                    addLabelAndDomainFilter(where, user);
                }
            }
        }
        // The label join is always added, because addLabelAndDomainFilter and the label filters
        // below refer to the labels alias.
        sb.append("LEFT JOIN contract_label_link AS labels ON contract.id=labels.contract_id");

        String what = null;
        String groupBy = "";
        // When labels are requested, the select list narrows to contract columns and rows are
        // grouped by contract id, since the join yields one row per linked label.
        if (Utils.notEmptyCollection(labelIds))
        {
            String labels = Utils.toString(labelIds);
            what = tableName + ".* ";
            if (labelIds.size() == 1)
            {
                // For a single label the condition goes into the join itself, and
                // labels.contract_id>0 then drops contracts without that label. For example, label
                // 5 gives ON ... AND labels.label_id=5 plus WHERE ... AND labels.contract_id>0.
                sb.append(" AND labels.label_id=" + labels);
                where.append(" AND labels.contract_id>0");
            }
            else if (labelIds.size() > 1)
            {
                addLabelsWhereFilter(labelIds, where, inAllLabels);

            }
            groupBy = groupBy + "contract.id";
        }

        // Filter text that compiles as a Java regular expression is matched with REGEXP on the
        // upper-cased column; other text is matched with LIKE and surrounding percent signs.
        boolean titleRegexp = isRegexp(contractFilters.getTitle());
        boolean commentRegexp = isRegexp(contractFilters.getComment());

        // The value order must follow the placeholder order of the WHERE text built in the
        // super.list call: optional id, three group-mask values, sub flag, person-type pair,
        // closed pair, hidden flag, optional title pair, optional comment pair, then the final
        // any-filter flag. A new condition needs its values inserted at the matching position.
        List<Object> params = new ArrayList<>();
        if( contractFilters.getId() > 0 )
            params.add(contractFilters.getId());

        // The mask appears three times for (?=0 OR contract.gr&?=?). A zero mask disables the
        // test; otherwise every bit of the mask must be set in gr, e.g. mask 6 matches gr 7 but
        // not gr 4.
        params.add(contractFilters.getGroupMask());
        params.add(contractFilters.getGroupMask());
        params.add(contractFilters.getGroupMask());
        // True also shows sub contracts; false keeps only rows with scid 0 or -1.
        params.add(contractFilters.isSubContracts());
        // Only person types 0 and 1 filter on contract.fc. Any other value, such as -1, makes the
        // first placeholder true and turns the check off.
        params.add(contractFilters.getFc() != 0 && contractFilters.getFc() != 1);
        params.add(contractFilters.getFc());
        // When closed contracts are not wanted, the first value is false, so a contract passes
        // only with no date2 or with a date2 not before today.
        params.add(!contractFilters.isClosed());
        params.add(sqlNow);
        // Hidden rows are included only when the hidden flag is true; otherwise del=0 is required.
        params.add(contractFilters.isHidden());

        if( Utils.notBlankString(contractFilters.getTitle()) )
        {
            params.add(contractFilters.getTitle());
            // The raw title fills the IS NULL test and the pattern fills the match. The pattern is
            // upper-cased for REGEXP, or wrapped as %text% for LIKE, e.g. abc becomes %abc%.
            params.add(contractFilters.getTitle() != null ? (titleRegexp ? contractFilters.getTitle().toUpperCase() : "%" + contractFilters.getTitle() + "%") : null);
        }
        if( Utils.notBlankString(contractFilters.getComment()) )
        {
            params.add(contractFilters.getComment());
            params.add(contractFilters.getComment() != null ? (commentRegexp ? contractFilters.getComment().toUpperCase() : "%" + contractFilters.getComment() + "%") : null);
        }

        // Final flag for (? OR contract.gr=0). When no labels, title, comment, person type other
        // than -1, attribute filter or id is given, the flag is false and only contracts with gr=0
        // are returned. An empty but non-null title or comment already counts as a filter here.
        params.add(
            Utils.notEmptyCollection(labelIds) ||
            contractFilters.getTitle() != null ||
            contractFilters.getComment() != null ||
            contractFilters.getFc() != -1 ||
            (entityFilter != null && entityFilter.size() > 0) ||
            contractFilters.getId() > 0
        );

        // The join text, the assembled WHERE text and the values go to the inherited list. When no
        // labels are given, what stays null and groupBy stays empty.
        return super.list(
            false,
            page,
            what,
            sb.toString(),
            entityFilter,
            (contractFilters.getId() > 0 ? " contract.id=? AND " : "") +
            " (?=0 OR contract.gr&?=?)" +
            where.toString() +
            " AND (? OR contract.scid IN (0, -1)) AND (? OR contract.fc=?) AND (? OR contract.date2 IS NULL OR ?<=contract.date2) AND (? OR contract.del=0)" +
            (Utils.isBlankString(contractFilters.getTitle()) ? "" : " AND (? IS NULL OR " + (titleRegexp ? "UPPER(contract.title) REGEXP" : "contract.title LIKE") + " ?)") +
            (Utils.isBlankString(contractFilters.getComment()) ? "" : " AND (? IS NULL OR " + (commentRegexp ? "UPPER(contract.comment) REGEXP" : "contract.comment LIKE") + " ?)") +
            " AND (? OR contract.gr=0)",
            groupBy, orderBy, params.toArray());
    }

    /**
     * With inAllLabels, each label adds its own subquery, so a contract must carry every label,
     * e.g. {3, 7} needs both. Otherwise one IN subquery accepts a contract that has any of them.
     * Label ids are written into the SQL text as integers.
     */
    private void addLabelsWhereFilter(Set<Integer> labelIds, final StringBuilder where, boolean inAllLabels)
    {
        if (inAllLabels)
        {
            for (Integer labelId : labelIds)
                where.append(" AND labels.contract_id IN (SELECT contract_id FROM contract_label_link WHERE label_id=" + labelId + ")");
        }
        else
            where.append(" AND labels.contract_id IN (SELECT contract_id FROM contract_label_link WHERE label_id IN (" + Utils.toString(labelIds) + ") )");
    }

    /**
     * Returns true for any string that compiles as a Java pattern, so plain text such as abc also
     * counts. Only null or invalid syntax, such as an unclosed bracket, gives false, because the
     * exception is swallowed.
     */
    private boolean isRegexp(String regex)
    {
        boolean result = false;

        try
        {
            Pattern.compile(regex);
            result = true;
        }
        catch (Exception e)
        {
        }

        return result;
    }

    public List<Contract> getContracts(String idList) throws BGException
    {
        final List<Contract> result = new ArrayList<>();
        if( Utils.isBlankString(idList) )
            return result;

        // The id list is parsed into integers and joined again, so only numeric ids reach the
        // concatenated IN clause. If nothing parses, the result is empty and no query runs.
        idList = Utils.toString(Utils.toIntegerList(idList));
        if( idList.length() == 0 )
            return result;

        final String query = "SELECT * FROM contract WHERE id IN ( " + idList + " )";
        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            while( rs.next() )
                result.add(getFromRS(rs));
            return result;
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * A subMode of -1 returns every sub contract of the given super; any other value returns only
     * subs with that sub_mode. Results are ordered by title.
     */
    public List<Contract> getSubContracts(int contractId, int subMode) throws BGException
    {
        List<Contract> result = new ArrayList<>();
        final String query = "SELECT * FROM contract WHERE scid=? AND (? OR sub_mode=?) ORDER BY title";
        try( PreparedStatement ps = con.prepareStatement( query ); )
        {
            ps.setInt(1, contractId);
            ps.setBoolean(2, subMode == -1);
            ps.setInt(3, subMode);
            try( ResultSet rs = ps.executeQuery(); )
            {
                while( rs.next() )
                {
                    result.add(getFromRS(rs));
                }
            }
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
        return result;
    }

    public Contract getByTitle(String title) throws BGException
    {
        // Exact title match through the inherited get; optByTitle wraps a null result as empty.
        return get("`title`=?", title);
    }

    public Optional<Contract> optByTitle(String title) throws BGException
    {
        return Optional.ofNullable(getByTitle(title));
    }

    /**
     * Unlike the four-argument overload, this one neither validates nor trims the password. A SQL
     * error is rethrown with its message only.
     */
    public void updatePassword(final int contractId, String password) throws BGException
    {
        try
        {
            final String query = "UPDATE contract SET pswd=? WHERE id=?";
            final PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, password);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();
        }
        catch (final SQLException ex)
        {
            throw new BGException(ex.getMessage());
        }
    }

    /**
     * Adds nothing for a missing user, user id 0, an admin, a disabled permission checker or a
     * user without a role. Each permission kit with domains or labels becomes one group, joined
     * with OR inside a single AND ( ... ) block. Within a group the domain and label tests are
     * joined with AND. Kits with neither are skipped.
     */
    public static void addLabelAndDomainFilter(final StringBuilder where, User user)
    {
        if (user == null || user.getId() == 0 || PermissionOfRoles.isAdmin(user.getId()) || PermissionOfRoles.isPermissionCheckerDisabled())
            return;

        Optional<Role> role = PermissionOfRoles.getRoleByUser(user);
        if (role.isEmpty())
            return;

        int count = 0;
        for (PermissionKit kit : role.get().getPermissionKits())
        {
            if (Utils.isEmptyCollection(kit.getDomenIds()) && Utils.isEmptyCollection(kit.getContractLabels()))
                continue;

            where.append(count == 0 ? " AND ( " : " OR ( ");
            if (Utils.notEmptyCollection(kit.getDomenIds()))
            {
                where.append(" contract.domainId IN (")
                    .append(Utils.toString(kit.getDomenIds()))
                    .append(") ");
            }
            if (Utils.notEmptyCollection(kit.getContractLabels()))
            {
                // AND is needed only when a domain test comes before the label test in the same
                // group.
                if (Utils.notEmptyCollection(kit.getDomenIds()))
                    where.append(" AND");
                where.append(" labels.label_id IN (")
                    .append(Utils.toString(kit.getContractLabels()))
                    .append(") ");
            }
            // The first group is closed by the bracket added after the loop, so only later groups
            // close their own, e.g. kits A and B give AND ( A OR ( B ) ).
            if (count > 0)
                where.append(" )");
            count++;
        }
        if (count > 0)
            where.append(" )");
    }

    /**
     * Only the domainId column changes. The SQL error is rethrown with its message only.
     */
    public void updateDomain(int contractId, int domainId) throws BGException
    {
        try (PreparedStatement ps = con.prepareStatement("UPDATE contract SET domainId=? WHERE id=?"))
        {
            ps.setInt(1, domainId);
            ps.setInt(2, contractId);
            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            throw new BGException(ex.getMessage());
        }
    }

    /**
     * Exact match on a text-type parameter value for the given parameter id. Each matching row is
     * mapped through getFromRS from the joined contract columns.
     */
    public List<Contract> getContractByTextParameter(int parameterId, String value) throws BGException
    {
        final List<Contract> result = new ArrayList<>();
        final String query = "SELECT * FROM contract_parameter_type_1 AS p LEFT JOIN contract AS c ON c.id=p.cid WHERE p.pid=? AND p.val=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, parameterId);
            ps.setString(index++, value);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    result.add(getFromRS(rs));
            }
        }
        catch (final Exception ex)
        {
            throw new BGException(ex);
        }
        return result;
    }

    public List<Contract> getContractForTextlikeParamValue(int pid, String value)
    {
        // A blank value returns null rather than an empty list.
        if (Utils.isBlankString(value))
            return null;

        List<Contract> result = new ArrayList<>();
        try
        {
            // The same parameter id is tried against the text, phone item and email tables at
            // once; a contract matches if any of the three does.
            String query = "SELECT contract.* FROM contract " + " LEFT JOIN contract_parameter_type_1 as param_string " + " ON param_string.cid = contract.id AND param_string.pid = " + pid + " LEFT JOIN contract_parameter_type_phone_item as param_phone_item ON param_phone_item.cid = contract.id AND param_phone_item.pid = " + pid + " LEFT JOIN contract_parameter_type_3 as param_email ON param_email.cid = contract.id AND param_email.pid = " + pid + " WHERE param_string.val=? OR param_phone_item.phone=? OR param_email.email LIKE ?";
            PreparedStatement ps = con.prepareStatement(query);
            // Each table gets its own form of the trimmed value: exact for text, and spaces and
            // plus signs removed for phones, e.g. +1 555 0100 becomes 15550100. For email, spaces
            // and semicolons are removed and the result is searched inside angle brackets with
            // LIKE.
            ps.setString(1, value.trim());
            ps.setString(2, value.trim().replace(" ", "").replace("+", ""));
            ps.setString(3, "%<" + value.trim().replace(" ", "").replace(";", "") + ">%");
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(getFromRS(rs));
            }
            rs.close();
            ps.close();
        }
        catch (Exception e)
        {
            // Errors are printed rather than thrown, so the caller gets whatever was collected
            // before the failure.
            e.printStackTrace();
        }
        return result;
    }

    public String contractListByFilter(final ContractFilters contractFilters, final List<FilterEntityAttr> entityFilter, final Page page) throws BGException
    {
        return "{}";
    }

    public void checkContractParameter(final EntityAttr entityAttr) throws BGException
    {
        super.checkEntityAttribute(entityAttr);
    }

    public Contract createFromPattern(final ContractCreateData data, boolean inModules) throws Exception
    {
        // Passes null event parameters to the full overload.
        return createFromPattern( data, null, inModules );
    }

    /**
     * Creates one contract under a write lock on the contract and named-number tables. It then
     * adds labels, status, modules, objects, services, tariff group, tariffs, scripts, web menu,
     * limit mode and module events from the pattern, and links a super contract when one is given.
     * A pattern id that is not positive produces a row with only title, start date and password.
     */
    public Contract createFromPattern(final ContractCreateData data, Map<String, Object> params, boolean inModules) throws Exception
    {
        Contract result = null;
        String query = null;
        String title = data.getTitle();

        try (Statement st = con.createStatement())
        {
            int id = -1;
            ContractPattern pattern = new ContractPatternManager(con).getPattern(data.getPatternId());
            // A missing pattern is replaced by an empty one, so the rest of the method never
            // checks for null.
            if( pattern == null )
                pattern = new ContractPattern();

            // With inModules and pattern data, modules are asked in check mode, with contract id
            // 0, before anything is written. A non-blank error stops creation with nothing
            // inserted.
            if( pattern.getId() > 0 && pattern.getData() != null && inModules )
            {
                ContractCreateEvent checkEvent = new ContractCreateEvent( userId, 0, pattern, params, true );
                checkEvent.setDateFrom(data.getDateFrom());
                checkEvent = EventProcessor.getInstance().request( checkEvent );
                if(Utils.notBlankString( checkEvent.getError() ) )
                {
                    throw new BGException( checkEvent.getError() );
                }
            }
            // Pending work on the connection is committed before LOCK TABLES. From here on, title
            // generation, the duplicate check and the insert run while both tables are
            // write-locked.
            con.commit();
            try
            {
                st.executeUpdate("LOCK TABLES `contract` WRITE, `contract_pattern_named_numbers` WRITE");
                boolean add = false;
                // A title given by the caller is used as it is. Without one, a custom title
                // replaces the pattern's name pattern, and a static custom title (one without ${)
                // is checked for duplicates first. The name pattern then generates the title and
                // marks it as generated.
                if( data.getTitle() == null )
                {
                    if( data.getCustomTitle() != null )
                    {
                        if( data.getCustomTitle().indexOf("${") == -1 // проверка только для статических имен на уникальность
                            && ContractPatternManager.isContractTitleDuplicated(data.getCustomTitle(), false, -1, con) )
                        {
                            throw new BGMessageException(MESSAGE_ABOUT_DUPLICATE);
                        }
                        pattern.setNamePattern(data.getCustomTitle());
                    }
                    if( pattern.getNamePattern() != null )
                    {
                        title = ContractPatternManager.getContractTitle(con, pattern, data.getDateFrom(), data.getTitleParams());
                        add = true;
                    }
                }
                // Generated titles are checked with checkContractTitleOnDublication, which returns
                // false on a clash; caller titles use the pattern manager's check. Either clash
                // throws the duplicate message, which the catch below keeps in the last-titles
                // list.
                if (add && !checkContractTitleOnDublication(title, -1)
                    || !add && ContractPatternManager.isContractTitleDuplicated(title, true, -1, con))
                {
                    throw new BGMessageException(MESSAGE_ABOUT_DUPLICATE);
                }

                // A blank final title, as with neither a caller title nor a name pattern, is
                // replaced by a fixed default.
                if( Utils.isBlankString(title) )
                    title = "New contract";

                if( pattern.getId() > 0 )
                {
                    // prepare contract groups
                    long groups = pattern.getGroups();
                    // Labels below 66 also set a group bit at position id minus 2. For example,
                    // label 5 sets bit 3, adding 8 to the mask, and label 65 sets bit 63, the top
                    // bit of the long.
                    for( Integer contractLabelId : pattern.getContractLabels() )
                    {
                        if (contractLabelId < 66)
                            groups |= 1l << (contractLabelId - 2);
                    }

                    query = "INSERT INTO contract SET gr=?, title=?, pswd=?, date1=?, date2=?, closesumma=?," + " mode=?, pgid=?, fc=?, title_pattern_id=?, status=?, domainId=?";
                    try (PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setLong(1, groups);
                        ps.setString(2, title);
                        ps.setString(3, data.getPassword());
                        ps.setDate(4, TimeUtils.convertDateToSqlDate(data.getDateFrom()));
                        // Zero days to live leaves date2 open. Otherwise the start day counts as
                        // day one, so 30 days from the 1st of a month end on the 30th.
                        if( pattern.getDaysToLive() == 0 )
                        {
                            ps.setDate(5, null);
                        }
                        else
                        {
                            LocalDate dateFrom = TimeUtils.convertDateToLocalDate(data.getDateFrom());
                            ps.setDate(5, TimeUtils.convertLocalDateToSqlDate(dateFrom.plusDays(pattern.getDaysToLive() - 1)));
                        }
                        ps.setBigDecimal(6, pattern.getClosesumma());
                        ps.setInt(7, pattern.getMode());
                        ps.setInt(8, pattern.getParamsGroupId());
                        ps.setInt(9, pattern.getFc());
                        ps.setInt(10, pattern.getPatternId());
                        ps.setInt(11, pattern.getStatus());
                        ps.setInt(12, pattern.getDomainId());
                        ps.executeUpdate();
                    }
                }
                else
                {
                    query = "INSERT INTO contract SET title=?, date1=?, pswd=?";
                    try (PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setString(1, title);
                        ps.setDate(2, TimeUtils.convertDateToSqlDate(data.getDateFrom()));
                        ps.setString(3, data.getPassword());
                        ps.executeUpdate();
                    }
                }
                // The new id is read right after the insert on this connection, while the tables
                // are still locked.
                id = ServerUtils.lastInsertId(con);
            }
            finally
            {
                // The unlock runs in finally, so a duplicate title or a failed insert does not
                // leave the tables locked.
                st.executeUpdate("UNLOCK TABLES");
            }

            // Labels are written for the new id in both branches, using the pattern's label list.
            new ContractLabelManager(con).setContractLabelIds(id, new ArrayList<>(pattern.getContractLabels()));

            // Reloads the stored row, including columns the insert left to their defaults.
            result = get(id);

            //запишем статус
            ContractStatus status = new ContractStatus();
            status.setContractId(id);
            status.setStatus(pattern.getStatus());
            status.setDateFrom(data.getDateFrom());
            status.setDateTo(null);
            status.setComment("Статус установлен сервером");

            // A status entry is recorded with the pattern's status, starting at the creation date
            // and open-ended. A clone is handed to the manager, so the local object stays as
            // built.
            new ContractStatusManager(con).changeStatus(status.clone(), userId, false);

            // Every per-contract addition below runs only when the reload found the row.
            if( result != null )
            {
                List<String> moduleList = pattern.getModuleList();
                if( moduleList != null && !moduleList.isEmpty() )
                {
                    // One contract_module row per module id in the pattern, reusing one statement.
                    query = "INSERT INTO contract_module SET cid=?, mid=?";
                    try (PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setInt(1, result.getId());
                        for( String moduleId : moduleList )
                        {
                            ps.setString(2, moduleId);
                            ps.executeUpdate();
                        }
                    }
                }

                // add objects
                if( pattern.getData() != null )
                {
                    // Objects are read from the first objects element in the pattern XML. Each
                    // object element gives a type and an amount, and that many objects of that
                    // type are created from the contract's start date, e.g. amount 3 creates
                    // three.
                    Element objectsElement = XMLUtils.selectElement(pattern.getData(), "//objects");
                    if( objectsElement != null )
                    {
                        ObjectManager objectManager = new ObjectManager(con);
                        NodeList objects = objectsElement.getElementsByTagName("object");
                        for( int i = 0; i < objects.getLength(); i++ )
                        {
                            Element singleObject = (Element)objects.item(i);
                            final int oid = Utils.parseInt(singleObject.getAttribute("type"));
                            final int amount = Utils.parseInt(singleObject.getAttribute("amount"));
                            for( int j = 0; j < amount; j++ )
                            {
                                final ContractObject newObj = new ContractObject();
                                newObj.setContractId(id);
                                newObj.setTypeId(oid);
                                newObj.setDateFrom(data.getDateFrom());
                                objectManager.updateObject(newObj);
                            }
                        }
                    }
                }

                final List<String> serviceList = pattern.getServiceList();
                if( serviceList != null && !serviceList.isEmpty() )
                {
                    query = "INSERT INTO contract_service SET cid=?, sid=?, date1=?, date2=?";
                    try (PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setInt(1, result.getId());
                        // Services take the reloaded contract's start and end dates, so days to
                        // live also bound the services.
                        ps.setDate(3, TimeUtils.convertDateToSqlDate(result.getDateFrom()));
                        ps.setDate(4, TimeUtils.convertDateToSqlDate(result.getDateTo()));
                        for( String serviceId : serviceList )
                        {
                            ps.setString(2, serviceId);
                            ps.executeUpdate();
                        }
                    }
                }

                // подключение к группе расчета
                try (ContractTariffGroupDao contractTariffGroupDao = new ContractTariffGroupDao(con);)
                {
                    // Only the first tariff group in the pattern is used, and only when its id is
                    // positive.
                    if( pattern.getTariffGroupList().size() > 0 )
                    {
                        int tariffGroupId = pattern.getTariffGroupList().get(0);
                        if( tariffGroupId > 0 )
                        {
                            contractTariffGroupDao.update(ContractTariffGroup.builder().setContractId(result.getId()).setTariffGroupId(tariffGroupId)
                                    .build());
                        }
                    }
                }

                // тарифы договора: из шаблона либо из данных создания
                query = "INSERT INTO contract_tariff SET cid=?, tpid=?, date1=?, date2=?, pos=?, tariff_group_id=?";
                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setInt(1, result.getId());

                    // Plans from the creation data replace the pattern's list when present. They
                    // carry only the plan id, so they receive every default below.
                    List<String> tariffData = pattern.getTariffPlanList();
                    if (data.getContractTariffs() != null && !data.getContractTariffs().isEmpty())
                        tariffData = data.getContractTariffs().stream().map(a -> String.valueOf(a.getTariffPlanId())).toList();

                    for (String tariffPlan : tariffData)
                    {
                        // Each entry reads id:pos:tariff group:from kind:from amount:to kind:to
                        // amount. Entries with one to three fields are padded to seven, e.g. 12
                        // becomes 12:0:-1:currentDate:0:unlim:0, giving plan 12, position 0 and
                        // tariff group -1. Entries with four to six fields are left as they are
                        // and then fail on index access.
                        final String[] parts = tariffPlan.split(":");
                        if (parts.length < 2)
                            tariffPlan += ":0:-1:currentDate:0:unlim:0";
                        else if (parts.length < 3)
                            tariffPlan += ":-1:currentDate:0:unlim:0";
                        else if (parts.length < 4)
                            tariffPlan += ":currentDate:0:unlim:0";

                        final String[] parts2 = tariffPlan.split(":");
                        // The period start comes from the contract's start date with the given
                        // kind and amount, and the end from that start, both through TimeUtils.
                        final LocalDate from = TimeUtils.getPeriodFrom( TimeUtils.convertDateToLocalDate(result.getDateFrom()), parts2[3], Utils.parseInt(parts2[4]));
                        final LocalDate to = TimeUtils.getPeriodTo(from, parts2[5], Utils.parseInt(parts2[6]));

                        ps.setInt(2, Utils.parseInt(parts2[0], 0));
                        ps.setDate(3, TimeUtils.convertLocalDateToSqlDate(from));
                        ps.setDate(4, TimeUtils.convertLocalDateToSqlDate(to));
                        ps.setInt(5, Utils.parseInt(parts2[1]));
                        ps.setInt(6, Utils.parseInt(parts2[2]));
                        ps.executeUpdate();
                    }
                }

                // Scripts start at the current moment rather than the contract's start date, and
                // stay open-ended.
                final ContractScriptManager contractScriptManager = new ContractScriptManager(con);
                // Далее добавляем скрипты
                for( Integer scriptId : pattern.getScriptList() )
                {
                    ContractScript contractScript = new ContractScript();
                    contractScript.setContractId(result.getId());
                    contractScript.setScriptId(scriptId);
                    contractScript.setPeriod(new Period(new Date(), null));
                    contractScriptManager.updateContractScript(contractScript);
                }

                // добавим старое веб меню
                try (WebMenuDao webMenuDao = new WebMenuDao(con);)
                {
                    // A positive web menu id is attached to the new contract.
                    final int webMenuId = pattern.getWebMenuId();
                    if( webMenuId > 0 )
                        webMenuDao.setWebMenuIdForContract(webMenuId, id);
                }

                // разрешим лимиты на лицевом счете
                if( "on".equals(pattern.getLimitMode()) )
                    new LimitManager(con).setLimitManageMode(userId, result.getId(), 0);

                // events
                if( (pattern != null) && (pattern.getData() != null) && inModules )
                {
                    // The same event type is sent again with the check flag false, now carrying
                    // the real id and dates, after every row above is written.
                    ContractCreateEvent contractCreateEvent = new ContractCreateEvent( userId, id, pattern, params, false );
                    contractCreateEvent.setDateFrom(result.getDateFrom());
                    contractCreateEvent.setDateTo(result.getDateTo());
                    contractCreateEvent = EventProcessor.getInstance().request( contractCreateEvent );
                }
            }
            // A positive super id links the new contract through addSub, which also rebuilds the
            // super's sub list. The in-memory result gets the same super id and mode.
            if( data.getContractSuperId() > 0 )
            {
                result.setSuperCid(data.getContractSuperId());
                result.setBalanceSubMode((byte)data.getContractSubMode());
                this.addSub( data.getContractSuperId(),id, data.getContractSubMode() );
            }
        }
        catch (final Exception ex)
        {
            // Any failure other than a title clash drops the title from the pattern manager's last
            // titles; a clash keeps it.
            if(!MESSAGE_ABOUT_DUPLICATE.equals(ex.getMessage()))
                ContractPatternManager.removeContractTitleFromLastTitles(title);

            // Message exceptions pass through unchanged so their text reaches the user. Anything
            // else is logged and wrapped with its message and cause.
            if(ex instanceof BGMessageException)
                throw ex;

            log4j.error(ex.getMessage(), ex);
            throw new BGException(ex.getMessage(), ex.getCause());
        }
        return result;
    }

    /**
     * Returns true when no other contract has the title, compared without regard to case through
     * UPPER on both sides. A positive contractId excludes that row, so a contract can keep its own
     * title. Any error is logged and reported as false, the same as a clash.
     */
    public boolean checkContractTitleOnDublication(String contractTitle, int contractId)
    {
        boolean result = true;
        String query = "SELECT count(*) FROM contract WHERE " + (contractId > 0 ? "id<>" + contractId + " AND " : "") + "UPPER(title)=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setString(1, contractTitle.toUpperCase());
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                result = (rs.getInt(1) == 0);
            }
        }
        catch (Exception ex)
        {
            log4j.error(ex.getMessage(), ex);
            result = false;
        }
        return result;
    }

    /**
     * Refuses with a message string, changing nothing, when the sub already has a super or is
     * itself a super (scid not 0), or when the intended super is a sub. It also refuses when mode
     * 0 is requested but the sub's balance starts in a closed period. Returns null on success.
     */
    public String addSub(int superId, int subId, int subMode)
        throws SQLException, BGException
    {
        final Contract contract = get( subId );
        if( contract.getSuperCid() != 0 )
            return "Субдоговором можно сделать только независимый договор!";

        Contract superContract = get(superId);
        if( superContract.isSub() )
        {
            return "Супердоговором не может выступать субдоговор!";
        }
        Date recalculateDate = getRecalculateDate(contract.getId());
        if( recalculateDate == null && subMode == 0 )
        {
            return "Субдоговор имеет записи баланса в закрытом периоде!!";
        }
        // The sub gets the super id and mode, and its own dependent list is emptied.
        String query = "UPDATE contract SET scid=?, sub_list='', sub_mode=? WHERE id=?";
        final PreparedStatement psSetSuper = con.prepareStatement( query );
        psSetSuper.setInt( 1, superId );
        psSetSuper.setInt( 2, subMode );
        psSetSuper.setInt( 3, subId );
        psSetSuper.executeUpdate();
        psSetSuper.close();

        // The super's list is rebuilt from the database after the sub row points to it, so the new
        // sub is included.
        updateSuperContractDependSubList(superId);
        // Mode 0 joins the balances: the sub's opening amount summa1 is zeroed in all its balance
        // rows, and both contracts are recalculated from the sub's earliest balance month.
        if( subMode == 0 )
        {
            // уберем начальный остаток субдоговора
            query = "UPDATE contract_balance SET summa1=0 WHERE cid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, subId);
            ps.executeUpdate();
            ps.close();
            // перерасчет баланса для обоих контрактов
            final BalanceUtils bu = new BalanceUtils(con);
            bu.recalculateBalance(superId, recalculateDate);
            bu.recalculateBalance(subId, recalculateDate);
            bu.close();
        }
        // Inside a server context the modified events wait for the commit; without one they are
        // published at once.
        final ServerContext context = ServerContext.get();
        if( context != null )
        {
            context.publishAfterCommit( new ContractModifiedEvent( userId, subId ));
            context.publishAfterCommit( new ContractModifiedEvent( userId, superId ));
        }
        else
        {
            EventProcessor.getInstance().publish( new ContractModifiedEvent( userId, subId ));
            EventProcessor.getInstance().publish( new ContractModifiedEvent( userId, superId ));
        }
        return null;
    }

    /**
     * Rebuilds the super's sub_list from the current rows. Only subs with sub_mode 0 are listed,
     * but any sub at all marks the super with scid -1. For example, subs 10 (mode 0), 11 (mode 1)
     * and 12 (mode 0) give sub_list 10,12; with no subs, scid and sub_list fall back to 0 and
     * empty.
     */
    public void updateSuperContractDependSubList(int superId) throws SQLException
    {
        final StringBuffer subList = new StringBuffer();
        String query = "SELECT id, sub_mode FROM contract WHERE scid=?";
        PreparedStatement ps =  con.prepareStatement( query );
        ps.setInt( 1, superId );
        boolean hasSub = false;
        final ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            hasSub = true;
            final int mode = rs.getInt( 2 );
            if( mode != 0 )
            {
                continue;
            }
            if( subList.length() != 0 )
            {
                subList.append( "," );
            }
            subList.append( rs.getString( 1 ) );
        }
        ps.close();
        query = "UPDATE contract SET scid=?, sub_list=? WHERE id=?";
        ps = con.prepareStatement( query );
        if( !hasSub )
        {
            ps.setInt( 1, 0 );
            ps.setString( 2, "" );
        }
        else
        {
            ps.setInt( 1, -1 );
            ps.setString( 2, subList.toString() );
        }
        ps.setInt( 3, superId );
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Takes the earliest year and month in the contract's balance rows and returns the first day
     * of that month, shifting the month to Calendar's zero-based index, e.g. mm 3 becomes index 2.
     * Without balance rows the current moment is used.
     */
    private Date getRecalculateDate(int cid)
        throws SQLException
    {
        Calendar recalculateDate = new GregorianCalendar();
        final String query = "SELECT yy, mm FROM contract_balance WHERE cid=? ORDER BY yy, mm";
        try( PreparedStatement firstDatePs = con.prepareStatement( query ); )
        {
            firstDatePs.setInt( 1, cid );
            try( ResultSet rs = firstDatePs.executeQuery(); )
            {
                if( rs.next() )
                {
                    recalculateDate = new GregorianCalendar( rs.getInt( 1 ), rs.getInt( 2 ) - 1, 1 );
                }
            }
        }
        final Calendar closePeriodDate = ClosedDateChecker.getInstance().getClosePeriodDate( 1 );
        // Null means the date lies before the closed period date, which addSub and freeContract
        // treat as a refusal in mode 0. When the checker reports no closed period, any date is
        // accepted.
        if( (closePeriodDate != null) && TimeUtils.dateBefore( recalculateDate, closePeriodDate ) )
        {
            return null;
        }
        return recalculateDate.getTime();
    }

    /**
     * Detaches a sub from its super. It refuses with a message when the sub is in mode 0 and its
     * balance starts in a closed period. Otherwise it clears scid and sub_list and rebuilds the
     * former super's list, which makes the super independent again when this was its last sub. For
     * mode 0, both balances are recalculated. Returns null on success.
     */
    public String freeContract(int contractId)
        throws SQLException, BGException
    {
        Contract contract = get(contractId);
        int superCid = contract.getSuperCid();

        Date recalculateDate = getRecalculateDate(contract.getId());
        if( recalculateDate == null && contract.getBalanceSubMode() == 0)
        {
            return "Субдоговор имеет записи баланса в закрытом периоде!!";
        }
        try
        {
            final String query = "UPDATE contract SET scid=0, sub_list='' WHERE id=?";
            final PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, contractId);
            ps.executeUpdate();
            ps.close();

            updateSuperContractDependSubList( superCid );
            if( contract.getBalanceSubMode() == 0 )
            {
                final BalanceUtils bu = new BalanceUtils(con);
                bu.recalculateBalance(superCid, recalculateDate);
                bu.recalculateBalance(contractId, recalculateDate);
                bu.close();
            }
        }
        catch (final Exception e)
        {
            throw new BGException(e);
        }
        return null;
    }

    public void closeContract(int contractId)
            throws SQLException, BGException
    {
        // Closes as of now, with module id 0 and user id 0.
        closeContract(contractId, 0, 0, new Date());
    }

    public void closeContract(int contractId, int moduleId, int userId)
            throws SQLException, BGException
    {
        // Closes as of now. The userId argument, not the DAO's user, goes to the checks and
        // events.
        closeContract(contractId, moduleId, userId, new Date());
    }

    /**
     * Закрывает договор на дату вместе с его зависимыми субдоговорами
     */
    public void closeContract(int contractId, int moduleId, int userId, Date date) throws BGException
    {
        // All checks run before any date is written, so a refusal from the closed-period check or
        // from a module leaves the contract and its subs untouched.
        final Contract contract = get(contractId);
        if( contract == null )
            throw new BGMessageException( "Договор не найден в базе" );

        // A null date skips every check and the subs; changeDate2 then only reopens the contract
        // itself.
        if( date != null )
        {
            Calendar closedDate = null;
            // Closed-period rules apply only when the checker is enabled for this action, module
            // and user. Both the current and the new close date are checked against the closed
            // date.
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractDate2", moduleId, userId)) != null)
            {
                ClosedDateChecker.checkDatesForUpdate(closedDate, contract.getDateTo(), date);
            }

            List<Contract> dependSubList = new ArrayList<>();
            // Only a super (scid -1) closes its dependents. The ids come from sub_list, which
            // holds mode 0 subs only.
            if (contract.getSuperCid() == -1)
            {
                for (int subContractId : Utils.toIntegerList(contract.getDependSubList()))
                {
                    Contract subContract = get(subContractId);
                    dependSubList.add(subContract);
                    // A sub needs closing when it is open or closes after the new date. A sub
                    // closed a week earlier is left alone, while one closing a week later is moved
                    // back to this date.
                    if (subContract.getDateTo() == null || !TimeUtils.dateBeforeOrEq(subContract.getDateTo(), date))
                    {
                        // субдоговор, уже закрытый не позже даты, пропускаем
                        String error = checkClosePossible(subContractId, date, userId);
                        if (Utils.notBlankString(error))
                            throw new BGMessageException("Субдоговор #" + subContractId + " " + error);
                    }
                }
            }
            // The contract's own check comes after its subs. Its error is thrown as a plain
            // BGException, unlike sub errors, which are message exceptions naming the sub.
            String error = checkClosePossible(contractId, date, userId);
            if (Utils.notBlankString(error))
                throw new BGException(error);

            if (contract.getSuperCid() == -1)
            {
                try
                {
                    for (Contract subContract : dependSubList)
                    {
                        if (subContract.getDateTo() == null || !TimeUtils.dateBeforeOrEq(subContract.getDateTo(), date))
                        {
                            // субдоговор, уже закрытый не позже даты, пропускаем
                            changeDate2(subContract.getId(), date, userId);
                        }
                    }
                }
                catch (Exception ex)
                {
                    throw new BGException(ex);
                }
            }
        }
        // закрываем сам договор
        try
        {
            // The contract itself is closed last, after its subs.
            changeDate2(contractId, date, userId);
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    public List<Contract> getContracts(List<Integer> ids) throws BGException
    {
        final List<Contract> result = new ArrayList<>();
        // Null or empty input returns an empty list without a query. The ids are written into the
        // IN clause as integers.
        if (ids == null || ids.isEmpty())
            return result;

        final String query = "SELECT * FROM " + tableName + " WHERE id IN ( " + Utils.toString(ids) + " )";

        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
                result.add(getFromRS(rs));
        }
        catch( Exception ex )
        {
            throw new BGException(ex);
        }
        return result;
    }

    public List<Contract> getContractsByTitles(List<String> titles) throws BGException
    {
        final List<Contract> result = new ArrayList<>();
        if (titles == null || titles.isEmpty())
            return result;

        // Builds WHERE false OR title=? ... with one placeholder per title, so three titles give
        // three OR terms and the leading false keeps the syntax valid.
        final String query = "SELECT * FROM " + tableName + " WHERE false " + " OR title=?".repeat(titles.size());

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            // i+1 is evaluated before titles.get(i++) increments i, so placeholder 1 receives the
            // first title, placeholder 2 the second, and so on.
            for (int i = 0, len = titles.size(); i < len;)
            {
                ps.setString(i + 1, titles.get(i++));
            }
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    result.add(getFromRS(rs));
            }
        }
        catch( Exception ex )
        {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Sends a close event in check mode. A null or blank error means modules allow the close;
     * nothing is written here.
     */
    private String checkClosePossible(int contractId, Date date, int userId)
            throws BGException
    {
        final ContractCloseEvent checkEvent = new ContractCloseEvent(userId, contractId, date, true);
        EventProcessor.getInstance().request(checkEvent);
        return checkEvent.getError();
    }
    /**
     * A null date reopens the contract by clearing only contract.date2, and dependent rows keep
     * their dates. A non-null date closes the contract and every still-open row (date2 null) in
     * services, tariffs, tree links, scripts and objects, leaving rows already closed untouched.
     * Modules are then told through a non-check close event.
     */
    private void changeDate2(final int contractId, final Date date, final int userId)
            throws SQLException, BGException
    {
        if (date == null)
        {
            // откроем договор
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);

            // contract.date2
            String query = "UPDATE contract SET date2=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();
        }
        else
        {
            // закроем все
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
            // contract.date2
            String query = "UPDATE contract SET date2=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // contract_service
            query = "UPDATE contract_service SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // contract_tariff
            query = "UPDATE contract_tariff SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // contract_tree_link
            query = "UPDATE contract_tree_link SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // contract_script
            query = "UPDATE contract_script SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // object
            query = "UPDATE object SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // модули - после всего
            EventProcessor.getInstance().request(new ContractCloseEvent(userId, contractId, date, false));
        }
    }
}
