/*
 * Stand-in for the host program's main window (not in this repository): the PublicFrame that the
 * CommonUtils jobs are given, its abstract methods done plainly against PublicFrame.conn. The
 * mobile-signature data comes from the user-info dialog's file, sign_mel.dat.
 */
package com.cs.ui.vhf;

import common.CommonLoginPanel;
import common.CommonUtils;
import common.PublicFrame;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

import pkg.plugin.exchange.DlgSignQeyd;

public class MainWnd extends PublicFrame {
    public String signTelNo;
    public String signUserId;
    public String signUserPin;
    String eUserCode = "";
    CommonLoginPanel loginPanel;

    static final String[] VHF_COLUMNS = {"oid", "vhf_ser", "vhf_nom", "vhf_date", "sel_voen", "bay_voen", "deq_ser", "deq_nom",
            "state", "del_status", "vhf_type", "e_oid", "cemi", "mebleg", "cemi2", "edv_celb_edilen", "edv_celb_edilmeyen",
            "sifir_derece", "edv", "xidmet_mebleg", "des", "des2", "is_sync", "sync_date"};

    public MainWnd() {
        setTitle("VHF");
        setSize(600, 540);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        DlgSignQeyd d = new DlgSignQeyd(this);
        signTelNo = d.getTelNo();
        signUserId = d.getUserID();
        signUserPin = d.getUserPin();
        d.dispose();
    }

    public void setLabelStyle() {
        if (loginPanel != null) {
            loginPanel.setLabelStyle(PublicFrame.b_online);
        }
    }

    public void setEUserCode(String euserCode) {
        eUserCode = euserCode;
    }

    public void setDisabledAllComponent(boolean status) {
        for (Component c : getContentPane().getComponents()) {
            c.setEnabled(status);
        }
    }

    public ActionListener getActionListenner() {
        return loginPanel;
    }

    public void refreshByBox(int type) {
        repaint();
    }

    public void refreshTable() {
        repaint();
    }

    /** Inserts a vhf row from the parsed invoice and returns its oid, or "" on failure. */
    public String insertVhfByParams(HashMap params) {
        params.put("vhf_date", params.get("vhfDate"));
        params.put("sync_date", CommonUtils.getDateTime(new Date()));
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String c : VHF_COLUMNS) {
            names.append(names.length() == 0 ? "" : ",").append(c);
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        try {
            PreparedStatement st = conn.prepareStatement("insert into vhf(" + names + ") values(" + marks + ")");
            for (int i = 0; i < VHF_COLUMNS.length; i++) {
                Object v = params.get(VHF_COLUMNS[i]);
                st.setString(i + 1, v == null || "null".equals(v) || "".equals(v) ? null : v.toString());
            }
            st.executeUpdate();
            st.close();
            return String.valueOf(params.get("oid"));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setReadStatus(String insId, String type) {
        update("update vhf set read_status = ? where oid = ?", type, insId);
    }

    /** The oid of the invoice with this series and number, or "". */
    public String fakturaVarmi(String ser, String nom) {
        return lookup("select oid from vhf where vhf_ser = ? and vhf_nom = ?", ser, nom);
    }

    /** The oid of the invoice that the invoice with this series and number corrects, or "". */
    public String getDeqFaktura(String ser, String nom) {
        return lookup("select d.oid from vhf v join vhf d on d.vhf_ser = v.deq_ser and d.vhf_nom = v.deq_nom"
                + " where v.vhf_ser = ? and v.vhf_nom = ?", ser, nom);
    }

    public String userId() {
        return signUserId;
    }

    public String e_user_code() {
        return eUserCode;
    }

    String lookup(String sql, String... values) {
        try {
            PreparedStatement st = conn.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                st.setString(i + 1, values[i]);
            }
            ResultSet rs = st.executeQuery();
            String res = rs.next() ? rs.getString(1) : "";
            st.close();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    void update(String sql, String... values) {
        try {
            PreparedStatement st = conn.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                st.setString(i + 1, values[i]);
            }
            st.executeUpdate();
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
