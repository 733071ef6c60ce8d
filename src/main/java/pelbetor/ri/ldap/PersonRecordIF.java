package pelbetor.ri.ldap;

/**
 * A person of the directory.
 */
public interface PersonRecordIF {
    String getUsername();

    /**
     * SendMessage mails to this address, so it must parse as an internet address.
     */
    String getEmailAddress();
}
