package pelbetor.ri.ldap;

/**
 * Stand-in for the Active Directory lookup: the directory service is not available here. Every
 * non-blank login is a person whose mail address is login@localhost. The members of a group are
 * the logins listed, comma-separated, in the setting directory.group.&lt;group&gt;; without it the
 * group has none.
 */
public class ActiveDirectoryLookup {

    public PersonRecordIF lookup(String login) {
        if (login == null || login.trim().isEmpty()) {
            return null;
        }
        final String username = login.trim();
        return new PersonRecordIF() {
            public String getUsername() {
                return username;
            }

            public String getEmailAddress() {
                return username + "@localhost";
            }
        };
    }

    public boolean isGroupMember(String group, PersonRecordIF person) {
        for (String member : System.getProperty("directory.group." + group, "").split(",")) {
            if (member.trim().equals(person.getUsername())) {
                return true;
            }
        }
        return false;
    }
}
