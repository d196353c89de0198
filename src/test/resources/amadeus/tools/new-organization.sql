-- Master data of a new organization 16, as entered in the cockpit: terminal 7 with the fixed waiter 1
-- (a role that may book and close the day), VAT 1, MEC code 1 of group 1 and article 12 on it.
INSERT INTO WaiterRoles (id, organization_id, number, name, parameters) VALUES (1, 16, 1, 'Service', 'TABLE_INPUT_ALLOWED,NONE,Y\nPLU_ALLOWED,NONE,Y\nWR_DAYENDCLOSING_ALLOWED,NONE,Y\n');
INSERT INTO Waiters (id, organization_id, number, name, person_id, waiterrole_id, drawer) VALUES (1, 16, 1, 'Anna', 0, 1, 1);
INSERT INTO Terminals (id, organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, terminallogin_mode, profile_id, waiter_id, alias_id) VALUES (1, 16, 7, 'Kasse 7', 0, 2, '7', 'FIX', 'AUTO', 0, 1, 0);
INSERT INTO Vats (id, organization_id, number, name, factor, label) VALUES (1, 16, 1, '20 %', 20000000, 'A');
INSERT INTO MecCodeGroups (id, organization_id, number, name) VALUES (1, 16, 1, 'Schnell');
INSERT INTO MecCodes (id, organization_id, number, name, meccodegroup_id) VALUES (1, 16, 1, 'Beliebt', 1);
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, financetype_id) VALUES (12, 16, 12, 'Schnitzel', 0, 0, 'MAIN', 1);
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (16, 12, 0, 0, 1, 12000000);
INSERT INTO MecCodes_SalesArticles (salesarticles_id, organization2_id, meccodes_id, organization1_id) VALUES (12, 16, 1, 16);
