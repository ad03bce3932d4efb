package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Веб-сервис пользователей биллинга.
 */
@WebService
public interface UserService
{
    List<User> listUsers()
        throws BGException;

    /**
     * Новый (id=0) или изменённый пользователь; пароль меняется, если pswd не пуст. Возвращает код пользователя.
     */
    int userUpdate( @WebParam( name = "user" ) User user, @WebParam( name = "pswd" ) String pswd )
        throws BGException;

    void userDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Доступ по умолчанию к параметрам договоров (userDefaultRead, userDefaultWrite) и параметры договоров
     * модуля (contractParameters: id, title).
     */
    @XmlJavaTypeAdapter( XmlAdapters.JSONObjectAdapter.class )
    JSONObject contractParameters( @WebParam( name = "moduleId" ) int moduleId )
        throws BGException;
}
