/*
 * Stores the signed-in user as a JSON string under the "AccountName" preference. setCurrentAccount
 * writes it, getCurrentUser reads it back, and signOut blanks it so later reads return null.
 */
package com.evnerel.nuftechforms.util;

import com.google.gson.Gson;
import com.evnerel.nuftechforms.model.UserInfo;

import org.apache.commons.lang3.StringUtils;

public class AccountController
{
    public UserInfo getCurrentUser()
    {
        String user = SettingsUtil.GetStringPreference("AccountName", "");
        if (StringUtils.isBlank(user))
        {
            return null;
        }

        try
        {
            // Malformed JSON is caught below and treated the same as having no user.
            return new Gson().fromJson(user, UserInfo.class);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public void signOut()
    {
        SettingsUtil.SavePreference("AccountName", "", "");
    }

    public void setCurrentAccount(UserInfo user)
    {
        String userJson = new Gson().toJson(user);
        SettingsUtil.SavePreference("AccountName", userJson, "NULL_ACCOUNT");
    }
}
