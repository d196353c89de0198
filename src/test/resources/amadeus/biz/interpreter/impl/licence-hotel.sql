-- Master data of LicenceAndHotelOverAsqlTest (organization 71): terminal 1 (its virtual document 1
-- is the bill, document 1 on printer 1), waiter 1 with PIN 1111, article 10 at 3.50 (millionths),
-- ACF 7101 carrying printer 1 and the hotel interface 9 (type Velox, HOTEL) whose guests
-- are charged with finance type 40 (provider 2, HOTEL).
INSERT INTO NaturalPersons (id, organization_id, number, name, last_name) VALUES (1, 71, 1, 'Anna', 'Kellner');
INSERT INTO NaturalPersonPins (organization_id, person_id, pin, type) VALUES (71, 1, MD5('1111'), 'WAITER');
INSERT INTO WaiterRoles (id, organization_id, number, name, parameters) VALUES (1, 71, 1, 'Service', 'PAYMENT_ALLOWED,NONE,Y\nTABLE_INPUT_ALLOWED,NONE,Y\nPLU_ALLOWED,NONE,Y\n');
INSERT INTO Waiters (id, organization_id, number, name, person_id, waiterrole_id, drawer) VALUES (1, 71, 1, 'Anna', 1, 1, 1);
INSERT INTO Terminals (id, organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, terminallogin_mode, profile_id, waiter_id, alias_id, parameters) VALUES (1, 71, 1, 'Kasse 1', 0, 2, '1', 'PIN', 'AUTO', (SELECT id FROM OperationsProfiles WHERE number = 1), 0, 0, 'PERMITTED_WAITERS,NONE,*\nVIRTUAL_DOCUMENT_TERMINALMAP,NONE,1,1\n');
INSERT INTO Vats (id, organization_id, number, name, factor, label) VALUES (1, 71, 1, '20 %', 2000, 'A');
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto, financetype_id) VALUES (10, 71, 10, 'Bier', 0, 0, 'MAIN', 'N', 1);
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (71, 10, 0, 0, 1, 3500000);
INSERT INTO amadeus.GlobalAcfs (id, code, name, organization_id, tan, maxconn) VALUES (7101, 'ACF7101', 'Theke', 71, 'TAN7101', 5);
INSERT INTO AcfInstances (id, organization_id, name, number, global_acf) VALUES (1, 71, 'Theke', 1, 7101);
UPDATE AcfInstances SET global_acf = 7101 WHERE id = 0;
INSERT INTO PrinterDevices (id, organization_id, number, name, acf_id, printertype_id, activeprofile_id) VALUES (1, 71, 1, 'Theke', 1, 1, 0);
INSERT INTO Documents (id, organization_id, number, name, document_type, bill_type, printer_id, drawer) VALUES (1, 71, 1, 'Rechnung', 'BILL', 'BILL', 1, -1);
INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES (71, 1, 30, 0), (71, 1, 31, 1), (71, 1, 32, 2);
INSERT INTO VirtualDocuments (id, organization_id, number, name, document_type, mapping_location) VALUES (1, 71, 1, 'Rechnung', 'BILL', 'TERMINAL');
INSERT INTO FinancialServiceProviders (id, organization_id, number, name, type, params) VALUES (2, 71, 2, 'Hotel', 'HOTEL', '');
INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute) VALUES (40, 71, 40, 'Zimmer', 20, -1, 100000000, 0);
INSERT INTO FinancialServiceProviderAssociation (financetype_id, organization1_id, financialserviceprovider_id, organization2_id) VALUES (40, 71, 2, 71);
INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id, peripheralequipmentdevicetype_id, parameters) VALUES (9, 71, 9, 'Hotel', 1, 12, 'fintype=40');
