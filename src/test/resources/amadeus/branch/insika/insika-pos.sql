-- Master data of the INSIKA test (organization 19): terminal 1 whose virtual bill document 1 is the
-- bill document 1 on printer 1 (ACF 1901), waiter 1 with PIN 1111 who may book, pay and close the
-- day, article 10 at 3.50 with 19 % VAT, and INSIKA switched on in the master data parameters.
INSERT INTO NaturalPersons (id, organization_id, number, name, last_name) VALUES (1, 19, 1, 'Anna', 'Kellner');
INSERT INTO NaturalPersonPins (organization_id, person_id, pin, type) VALUES (19, 1, MD5('1111'), 'WAITER');
INSERT INTO WaiterRoles (id, organization_id, number, name, parameters) VALUES (1, 19, 1, 'Service', 'PAYMENT_ALLOWED,NONE,Y\nTABLE_INPUT_ALLOWED,NONE,Y\nPLU_ALLOWED,NONE,Y\nWR_DAYENDCLOSING_ALLOWED,NONE,Y\n');
INSERT INTO Waiters (id, organization_id, number, name, person_id, waiterrole_id, drawer) VALUES (1, 19, 1, 'Anna', 1, 1, 1);
INSERT INTO amadeus.GlobalAcfs (id, code, name, organization_id, tan) VALUES (1901, 'ACF1901', 'Theke', 19, 'TAN1901');
INSERT INTO AcfInstances (id, organization_id, name, number, global_acf) VALUES (1, 19, 'Theke', 1, 1901);
INSERT INTO Terminals (id, organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, terminallogin_mode, profile_id, waiter_id, alias_id, parameters) VALUES (1, 19, 1, 'Kasse 1', 0, 2, '1', 'PIN', 'AUTO', (SELECT id FROM OperationsProfiles WHERE number = 1), 0, 0, 'PERMITTED_WAITERS,NONE,*\nVIRTUAL_DOCUMENT_TERMINALMAP,NONE,1,1\n');
INSERT INTO Vats (id, organization_id, number, name, factor, label) VALUES (1, 19, 1, '19 %', 19000000, 'A');
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto, financetype_id) VALUES (10, 19, 10, 'Bier', 0, 0, 'MAIN', 'N', 1);
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (19, 10, 0, 0, 1, 3500000);
INSERT INTO PrinterDevices (id, organization_id, number, name, acf_id, printertype_id, activeprofile_id) VALUES (1, 19, 1, 'Theke', 1, 1, 0);
INSERT INTO VirtualDocuments (id, organization_id, number, name, document_type, mapping_location) VALUES (1, 19, 1, 'Rechnung', 'BILL', 'TERMINAL');
INSERT INTO Documents (id, organization_id, number, name, document_type, bill_type, printer_id, drawer) VALUES (1, 19, 1, 'Rechnung', 'BILL', 'BILL', 1, -1);
INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES (19, 1, 30, 0), (19, 1, 32, 1), (19, 1, 34, 2), (19, 1, 35, 3), (19, 1, 33, 4);
INSERT INTO amadeus.MasterDataParameters (organization_id, name, value) VALUES (19, 'INSIKA active', 'true');
