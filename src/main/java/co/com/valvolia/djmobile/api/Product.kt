/*
 * Plain product record with id, sku and price as strings; status starts as credit.
 */
package co.com.valvolia.djmobile.api

class Product {
    var id : String = ""
    var sku : String = ""
    var price: String = ""
    var status: String = "credit"
}
