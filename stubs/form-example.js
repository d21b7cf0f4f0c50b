// Example of the form renderer's part (the renderer is not in this repository), run by Rhino:
//   mvn -q exec:exec -Dmain=org.mozilla.javascript.tools.shell.Main -Dargs=stubs/form-example.js
// It builds a table as the renderer does, binds a formula column, loads the table from XML,
// edits a cell and saves the table back to XML.
var c = Packages.com.cs;
var bdp = Packages.az.com.cybernet.avis.ebyn.bdp;
var EditFormat = c.ui.formattedEdit.editFormat.EditFormat;
var table = new c.uid.renderer.java.components.TableWrapper();
var formats = ["EDIT", "EDIT", "MONEY,2"];
for (var i = 0; i < formats.length; i++) {
    var format = new c.ui.table.tableColumnFormat.EditTableColumnFormat(EditFormat.getEditFormatFromString(formats[i]));
    table.addColumn(new c.uid.renderer.java.components.TableColumnWrapper(format, null));
}
new bdp.TableCalculation().init(table, 2, "C0*C1");

var xml = "<form><cedvel><row><miqdar>2.5</miqdar><qiymet>3</qiymet></row>" +
          "<row><miqdar>4</miqdar><qiymet>1.25</qiymet></row></cedvel></form>";
var root = Packages.common.CommonUtils.createDocumentFromXML(xml).getDocumentElement();
var tags = ["miqdar", "qiymet", "mebleg"];
bdp.XmlUtil.xml2t(root, table, [2], tags, "cedvel", "row");
table.setData(1, 0, "10");
print(bdp.XmlUtil.t2xml("", table, null, tags, "cedvel", "row", null));
