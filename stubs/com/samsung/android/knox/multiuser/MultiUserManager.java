// Stand-in for Samsung Knox SDK's MultiUserManager (vendor SDK, no registry serves it).
package com.samsung.android.knox.multiuser;

public class MultiUserManager {
    private boolean multipleUsers = true;

    public boolean allowMultipleUsers(boolean allow) { multipleUsers = allow; return true; }
    public boolean multipleUsersAllowed() { return multipleUsers; }
}
