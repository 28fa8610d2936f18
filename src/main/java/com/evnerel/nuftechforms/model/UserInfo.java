/*
 * Signed-in user's account details. Every field except the organisation name is fixed at
 * construction, and the name can be changed later through setOrgName or by direct assignment.
 */
package com.evnerel.nuftechforms.model;

public class UserInfo {

    public final String id;
    public final String email;
    public final String name;
    public final String orgId;
    public final String imageUrl;
    public String orgName;

    public UserInfo(String id, String email, String name, String orgId, String orgName, String imageUrl) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.orgId = orgId;
        this.orgName = orgName;
        this.imageUrl = imageUrl;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

}
