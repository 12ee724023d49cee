/*
 * Plain holder of the own user's fields, separate from model.Contact. Only userType, departmentId
 * and sortOrder are numbers, and gender is a byte.
 */
package records;

/**
 * The own user fields of frame 4105.
 */
public class Contact {
	public String account;
	public int userType;
	public String name;
	public String nickname;
	public String mobile;
	public String telephone;
	public String email;
	public int departmentId;
	public int sortOrder;
	public byte gender;
	public String signature;
	public String title;
	public String address;
	public String postcode;
	public String homepage;
	public String remark;
	public String photo;
}
