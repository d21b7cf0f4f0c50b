/*
 * Part of the EHP server stand-in (see EhpServer): the invoice, object, taxpayer and declaration
 * commands of the host program's sync jobs.
 */
package ehp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Invoices {

    static String command(EhpServer s, String cmd, String account, String token, Map<String, String> p) throws IOException {
        switch (cmd) {
            case "GET_VHF_COUNT":
                return s.reply(cmd, "ok", "", token, "<cnt>" + all(s, account).size() + "</cnt>");
            case "EHP_ALL_SYNC_PACKAGE":
            case "EHP_AUTO_EDV": {
                StringBuilder invs = new StringBuilder();
                String turnOver = cmd.equals("EHP_AUTO_EDV") ? "0" : String.valueOf(p.get("turnOver"));
                for (String inv : all(s, account)) {
                    if (turnOver.equals("0") && !s.reportedInvoices.containsKey(account + "/" + tag(inv, "oid"))) {
                        invs.append(inv).append('\n');
                    }
                }
                if (turnOver.equals("1")) {
                    invs.append(rest(all(s, account), String.valueOf(p.get("PERIOD"))));
                } else if (turnOver.equals("2")) {
                    invs.append(turn(all(s, account), p.get("ser"), p.get("nom")));
                }
                String xml = invs.length() > 0 ? "<root><tkn>" + token + "</tkn><data>" + invs + "</data></root>"
                        : cmd.equals("EHP_AUTO_EDV") ? "<data></data>" : "<data><custom></custom></data>";
                return s.reply(cmd, "ok", "", token, "<packagename>" + publish(s, "vhf-inf/vhf.mf", "vhf.xml", xml) + "</packagename>");
            }
            case "EHP_ALL_SYNC_RESULT": {
                for (String row : all(String.valueOf(p.get("dataXml")), "row")) {
                    s.reportedInvoices.put(account + "/" + tag(row, "oid"), tag(row, "state"));
                }
                for (String row : all(String.valueOf(p.get("readListXml")), "row")) {
                    s.readList.add(tag(row, "vhf_ser") + " " + tag(row, "vhf_nom"));
                }
                return s.reply(cmd, "ok", "", token, "");
            }
            case "EHP_OBJECTS": {
                List<String> rows = all(String.valueOf(p.get("dataXml")), "row");
                s.objects.computeIfAbsent(account, k -> new ArrayList<String>()).addAll(rows);
                return s.reply(cmd, "ok", rows.size() + " obyekt qəbul olundu.", token, "");
            }
            case "EHP_SYNC_VOEN": {
                Properties register = s.props("taxpayers.properties");
                StringBuilder res = new StringBuilder("<resXml>");
                for (String voen : all(String.valueOf(p.get("dataXml")), "voen")) {
                    if (register.getProperty(voen.trim()) != null) {
                        res.append("<row><payer_voen>").append(voen.trim()).append("</payer_voen><fullName>")
                                .append(EhpServer.esc(register.getProperty(voen.trim()))).append("</fullName></row>");
                    }
                }
                return s.reply(cmd, "ok", "", token, res.append("</resXml>").toString());
            }
            case "DECL_GET_LAST_CONFIRMED_DECLARATION": {
                File f = new File(new File(s.data, "declarations"), new File(p.get("taxCode") + "_" + p.get("year") + ".xml").getName());
                if (!f.isFile()) {
                    return s.error(cmd, "Təsdiq olunmuş bəyannamə tapılmadı: " + p.get("taxCode") + ", " + p.get("year"));
                }
                String xml = new String(EhpServer.read(f), StandardCharsets.UTF_8);
                return s.reply(cmd, "ok", "", token, "<packagename>" + publish(s, "beyanname-inf/beyanname.mf", f.getName(), xml)
                        + "</packagename>");
            }
            default:
                return s.error(cmd, "Naməlum əmr: " + cmd);
        }
    }

    /** Every invoice of the account, in file-name order. */
    static List<String> all(EhpServer s, String account) throws IOException {
        List<String> res = new ArrayList<String>();
        File[] fs = new File(new File(s.data, "invoices"), account).listFiles((d, n) -> n.endsWith(".xml"));
        if (fs != null) {
            Arrays.sort(fs);
            for (File f : fs) {
                res.add(new String(EhpServer.read(f), StandardCharsets.UTF_8).trim());
            }
        }
        return res;
    }

    /** The remaining amounts of the invoices dated in PERIOD (yyyyMM from, yyyyMM to). */
    static String rest(List<String> invs, String period) {
        StringBuilder sb = new StringBuilder("<InvRest>");
        for (String inv : invs) {
            String month = tag(inv, "vhfDate").length() >= 6 ? tag(inv, "vhfDate").substring(0, 6) : "";
            if (period.length() == 12 && month.compareTo(period.substring(0, 6)) >= 0 && month.compareTo(period.substring(6)) <= 0) {
                sb.append(row("<ser>" + tag(inv, "s") + "</ser><nom>" + tag(inv, "n") + "</nom>", inv));
            }
        }
        return sb.append("</InvRest>").toString();
    }

    /** The turnover of one invoice by month. */
    static String turn(List<String> invs, String ser, String nom) {
        StringBuilder sb = new StringBuilder("<InvTurn>");
        for (String inv : invs) {
            if (tag(inv, "s").equals(ser) && tag(inv, "n").equals(nom) && tag(inv, "vhfDate").length() >= 6) {
                sb.append(row("<donem>" + tag(inv, "vhfDate").substring(0, 6) + "</donem>", inv));
            }
        }
        return sb.append("</InvTurn>").toString();
    }

    /** A row of an invoice's totals: its amount without VAT (c2) and its VAT (c7). */
    static String row(String key, String inv) {
        String total = tag(inv, "vhfYekunTable");
        return "<row>" + key + "<edv_siz>" + tag(total, "c2") + "</edv_siz><edv>" + tag(total, "c7") + "</edv></row>";
    }

    static String tag(String xml, String name) {
        List<String> l = all(xml, name);
        return l.isEmpty() ? "" : l.get(0);
    }

    static List<String> all(String xml, String name) {
        List<String> res = new ArrayList<String>();
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            res.add(m.group(1));
        }
        return res;
    }

    /** A package under tmp/ with a manifest and one XML file; gives its name. */
    static String publish(EhpServer s, String manifest, String name, String xml) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put(manifest, "Manifest-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        entries.put(name, xml.getBytes(StandardCharsets.UTF_8));
        String zip = "pkg_" + UUID.randomUUID().toString().substring(0, 8) + ".zip";
        Files.write(new File(new File(s.work, "tmp"), zip).toPath(), EhpServer.zip(entries));
        return zip;
    }
}
