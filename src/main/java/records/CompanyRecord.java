/*
 * Plain holder of the company fields. All of them are text and stay null until filled.
 */
package records;

/**
 * The company fields of frame 4105.
 */
public class CompanyRecord {
	public String companyId;
	public String companyName;
	public String shortName;
	public String address;
	public String telephone;
	public String fax;
	public String email;
	public String website;
	public String postcode;
	public String contact;
	public String remark;
}
