-- Master data of the RKSV test (organization 18): terminal 1, waiter 1 with PIN 1111 whose role may
-- book, pay, cancel bills and close the day, article 10 at 3.50 with 20 % VAT, the receipt articles RKSV_Startbeleg and
-- RKSV_Sammelbeleg at 0.00, and RKSV switched on in the organization's master data parameters.
INSERT INTO NaturalPersons (id, organization_id, number, name, last_name) VALUES (1, 18, 1, 'Anna', 'Kellner');
INSERT INTO NaturalPersonPins (organization_id, person_id, pin, type) VALUES (18, 1, MD5('1111'), 'WAITER');
INSERT INTO WaiterRoles (id, organization_id, number, name, parameters) VALUES (1, 18, 1, 'Service', 'PAYMENT_ALLOWED,NONE,Y\nTABLE_INPUT_ALLOWED,NONE,Y\nPLU_ALLOWED,NONE,Y\nWR_REOPEN_ARCHIVE_DOCUMENT,NONE,Y\nWR_REOPEN_LASTDOCUMENT,NONE,Y\nWR_REOPEN_DOCUMENT,NONE,Y\nCANCELLATION_DOCUMENTS,NONE,Y\nZERO_PRICE_PLU,NONE,Y\nWR_DAYENDCLOSING_ALLOWED,NONE,Y\n');
INSERT INTO Waiters (id, organization_id, number, name, person_id, waiterrole_id, drawer) VALUES (1, 18, 1, 'Anna', 1, 1, 1);
INSERT INTO Terminals (id, organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, terminallogin_mode, profile_id, waiter_id, alias_id, parameters) VALUES (1, 18, 1, 'Kasse 1', 0, 2, '1', 'PIN', 'AUTO', (SELECT id FROM OperationsProfiles WHERE number = 1), 0, 0, 'PERMITTED_WAITERS,NONE,*\n');
INSERT INTO Vats (id, organization_id, number, name, factor, label) VALUES (1, 18, 1, '20 %', 20000000, 'A');
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto) VALUES (10, 18, 10, 'Bier', 0, 0, 'MAIN', 'N');
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (18, 10, 0, 0, 1, 3500000);
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto) VALUES (11, 18, 11, 'RKSV_Sammelbeleg', 0, 0, 'MAIN', 'N');
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (18, 11, 0, 0, 1, 0);
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto) VALUES (12, 18, 12, 'RKSV_Startbeleg', 0, 0, 'MAIN', 'N');
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (18, 12, 0, 0, 1, 0);
INSERT INTO amadeus.MasterDataParameters (organization_id, name, value) VALUES (18, 'RKSV active', 'true');
INSERT INTO amadeus.MasterDataParameters (organization_id, name, value) VALUES (18, 'Billnumber Amount', '0');
