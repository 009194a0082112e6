/*
 * Combined server setting held as three sub-parameters: IP, port from 0 to 65535, and timeout of
 * at least -1. It is shown as one "ip; port; timeout" string. setValue splits that string among
 * the sub-parameters and getValue rebuilds it, so reading never uses the string held by the base
 * class.
 */
package com.alterel.common.settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerParameter extends TextParameter {
    private IpParameter ip = new IpParameter("127.0.0.1");
    private NumericParameter port = new NumericParameter(0L, 65535L, 0L);
    private NumericParameter timeout = new NumericParameter(-1L, Long.MAX_VALUE, 0L);

    public ServerParameter(String defaultIP, long defaultPort, long defaultTimeout) {
        super(getStringRepresentation(defaultIP, defaultPort, defaultTimeout));
        // Pushes the defaults into the sub-parameters, because the super call only stores the
        // combined string.
        setValue(getStringRepresentation(defaultIP, defaultPort, defaultTimeout));
    }

    // Parses "ip; port; timeout" and distributes the parts to the sub-parameters
    @Override
    public void setValue(String value) {
        Pattern p = Pattern.compile("(.*?); (\\d*?); (-?\\d*+)");
        Matcher m;
        m = p.matcher(value);

        if (m.find()) {
            ip.setStringValue(m.group(1));
            // An empty port or timeout group fails to parse and leaves that sub-parameter as it
            // was.
            port.setStringValue(m.group(2));
            timeout.setStringValue(m.group(3));
        }
    }

    @Override
    public void validate(String value) throws ValidationException {

    }

    /**
     * Adds a lower timeout bound on top of the existing -1 bound, and a value must pass both.
     */
    public ServerParameter setMinTimeout(long time) {
        timeout.addValidator(new NumberValidator(time, Long.MAX_VALUE));
        return this;
    }

    @Override
    public String getValue() {
        return getStringRepresentation(ip.getValue(), port.getValue(), timeout.getValue());
    }

    private static String getStringRepresentation(String ip, long port, long timeout) {
        return String.format("%s; %s; %s", ip, port, timeout);
    }

    public IParameter getIp() {
        return ip;
    }

    public NumericParameter getPort() {
        return port;
    }

    public NumericParameter getTimeout() {
        return timeout;
    }
}
