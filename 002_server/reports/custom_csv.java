// BeanShell filler of the report custom_csv: fillReport(con, filter, result) puts one row a contract
fillReport(con, filter, result) {
	// Sums the payments of the period per contract: GROUP BY contract.id gives one row per
	// contract, sorted by title.
	ps = con.prepareStatement("SELECT contract.id, contract.title, SUM(contract_payment.summa) FROM contract_payment"
		+ " INNER JOIN contract ON contract.id=contract_payment.cid WHERE contract_payment.dt>=? AND contract_payment.dt<=?"
		+ " AND contract.title LIKE ? GROUP BY contract.id ORDER BY contract.title");
	ps.setDate(1, new java.sql.Date(filter.getDateParam("date1").getTime()));
	ps.setDate(2, new java.sql.Date(filter.getDateParam("date2").getTime()));
	// Prefix match on the contract title, the same filter the payment CSV filler uses.
	ps.setString(3, filter.getStringParam("mask") + "%");
	rs = ps.executeQuery();
	while (rs.next()) {
		row = new java.util.HashMap();
		row.put("cid", rs.getString(1));
		row.put("title", rs.getString(2));
		// toPlainString keeps the summed amount free of exponent notation.
		row.put("summa", rs.getBigDecimal(3).toPlainString());
		result.getData().add(row);
	}
	// The result set is closed before the statement that produced it.
	rs.close();
	ps.close();
	// The count is taken from the rows added, after all are in.
	result.setCount(result.getData().size());
}
