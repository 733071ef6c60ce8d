/*
 * A call block is never prepared on H2. Its positional set calls go into a TreeMap, so
 * RnaiQuery.call receives the values sorted by index whatever order they were set in. In the
 * function form, index 1 is only registered, never set, so the first value passed is the first
 * argument. Unlike Oracle's driver, getBlob, getClob and getObject ignore the index asked for and
 * all return the one stored result.
 */
package standin.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;

/**
 * Stand-in for Oracle's statements, as proxies of OracleCallableStatement over H2.
 * <ul>
 * <li>Named binds: each :name becomes a positional parameter; setXxxAtName(name, value) sets
 * every position of that name. Oracle's batching calls do nothing: each execute runs at once.</li>
 * <li>PL/SQL call blocks, "begin ? := PKG.fn(?, ...); end;" and "begin PKG.proc(?); end;", run
 * the Java implementation in RnaiQuery with the values bound by position; the function's result
 * is read back with getBlob(1), getClob(1) or getObject(1).</li>
 * </ul>
 */
class StandInStatement implements InvocationHandler {
    private static final Pattern CALL = Pattern.compile("(?is)\\s*begin\\s+(\\?\\s*:=\\s*)?([\\w.]+)\\s*\\((.*)\\)\\s*;\\s*end\\s*;\\s*");
    private static final Pattern BIND = Pattern.compile("'[^']*'|\\?|(?<![\\w:]):(\\w+)");

    private final Connection h2;
    private final PreparedStatement statement;
    private final List<String> bindNames = new ArrayList<String>();
    private final Matcher call;
    private final Map<Integer, Object> callValues = new TreeMap<Integer, Object>();
    private Object callResult;

    private StandInStatement(Connection h2, String sql) throws SQLException {
        this.h2 = h2;
        Matcher callMatcher = CALL.matcher(sql);
        if (callMatcher.matches()) {
            this.call = callMatcher;
            this.statement = null;
        } else {
            this.call = null;
            this.statement = h2.prepareStatement(toPositional(sql));
        }
    }

    static OracleCallableStatement prepare(Connection h2, String sql) throws SQLException {
        return (OracleCallableStatement) Proxy.newProxyInstance(StandInStatement.class.getClassLoader(),
                new Class<?>[]{OracleCallableStatement.class}, new StandInStatement(h2, sql));
    }

    /**
     * Replaces each :name, outside quotes, with '?' and records the names by position.
     */
    private String toPositional(String sql) {
        Matcher bind = BIND.matcher(sql);
        StringBuffer positional = new StringBuffer();
        while (bind.find()) {
            if (bind.group().startsWith("'")) {
                bind.appendReplacement(positional, Matcher.quoteReplacement(bind.group()));
            } else {
                bindNames.add(bind.group(1));
                bind.appendReplacement(positional, "?");
            }
        }
        bind.appendTail(positional);
        return positional.toString();
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("setExecuteBatch") || name.equals("sendBatch")) {
            return 0;
        }
        if (call != null) {
            return invokeCall(method, args);
        }
        if (name.endsWith("AtName")) {
            setAtName(name.substring(0, name.length() - "AtName".length()), method.getParameterTypes(), args);
            return null;
        }
        return invokeOn(statement, method, args);
    }

    private void setAtName(String setter, Class<?>[] types, Object[] args) throws Throwable {
        Object[] positional = args.clone();
        Class<?>[] positionalTypes = types.clone();
        positionalTypes[0] = int.class;
        Method target;
        if (args[1] instanceof Clob) {
            Clob clob = (Clob) args[1];
            target = PreparedStatement.class.getMethod("setString", int.class, String.class);
            positional[1] = clob.getSubString(1, (int) clob.length());
        } else {
            target = PreparedStatement.class.getMethod(setter, positionalTypes);
        }
        boolean bound = false;
        for (int i = 0; i < bindNames.size(); i++) {
            if (args[0].equals(bindNames.get(i))) {
                positional[0] = i + 1;
                invokeOn(statement, target, positional);
                bound = true;
            }
        }
        if (!bound) {
            throw new SQLException("No bind named " + args[0]);
        }
    }

    private Object invokeCall(Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.startsWith("set") && args != null && args.length == 2 && args[0] instanceof Integer) {
            callValues.put((Integer) args[0], args[1]);
            return null;
        }
        switch (name) {
            case "registerOutParameter":
            case "close":
                return null;
            case "execute":
                callResult = RnaiQuery.call(h2, call.group(2), callValues.values().toArray());
                return false;
            case "getBlob":
            case "getClob":
            case "getObject":
                return callResult;
            default:
                throw new SQLException("Not supported on a PL/SQL call: " + name);
        }
    }

    /**
     * Calls the method on the target, throwing what the method throws.
     */
    static Object invokeOn(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
