/*
 * Product details sent to native code by Delegate.onUpdateProductDetails.
 */
package jp.co.gu3.payment;

public class ProductData
{
	public String localizedTitle;
	public String localizedDescription;
	public String localizedPrice;
	public double price;
	public String id;
	public String currency;
}
