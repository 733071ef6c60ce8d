package pelbetor.ri.ldap;

/**
 * Stand-in for the Active Directory lookup: the directory service is not available here. Every
 * non-blank login is a person whose mail address is login@localhost; nobody is a member of any
 * group.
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
        return false;
    }
}
