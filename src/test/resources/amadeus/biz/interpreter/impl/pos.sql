-- Master data of the point-of-sale test (organization 7): terminal 1 (APOS, PIN login, opened
-- on start, prints slips), kitchen monitor terminal 2 and drink dispenser 3 on ACF 7001, waiter 1 with PIN 1111 and a
-- role that may book, cancel, pay, split and close the day (printing the waiter report), article 10 at 3.50 with its bon on the bar
-- printer 1 and article 11 at 12.00 with its bon on kitchen monitor 2 (amounts in millionths, as
-- "Decimal Places" .6 reads them).
INSERT INTO NaturalPersons (id, organization_id, number, name, last_name) VALUES (1, 7, 1, 'Anna', 'Kellner');
INSERT INTO NaturalPersonPins (organization_id, person_id, pin, type) VALUES (7, 1, MD5('1111'), 'WAITER');
INSERT INTO WaiterRoles (id, organization_id, number, name, parameters) VALUES (1, 7, 1, 'Service', 'PAYMENT_ALLOWED,NONE,Y\nTABLE_INPUT_ALLOWED,NONE,Y\nPLU_ALLOWED,NONE,Y\nMOVE_ARTICLE_TABLE,NONE,Y\nCANCEL_IMMEDIATE,NONE,Y\nWR_DAYENDCLOSING_ALLOWED,NONE,Y\nWR_REPORTS_DAYENDCLOSING,NONE,10\n');
INSERT INTO Waiters (id, organization_id, number, name, person_id, waiterrole_id, drawer, provision_percent) VALUES (1, 7, 1, 'Anna', 1, 1, 1, 0);
INSERT INTO Terminals (id, organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, terminallogin_mode, profile_id, waiter_id, alias_id, parameters) VALUES (1, 7, 1, 'Kasse 1', 0, 2, '1', 'PIN', 'AUTO', (SELECT id FROM OperationsProfiles WHERE number = 1), 0, 0, 'PERMITTED_WAITERS,NONE,*\nPRINT_SLIPS,NONE,Y\nVIRTUAL_DOCUMENT_TERMINALMAP,NONE,1,1\n');
INSERT INTO Vats (id, organization_id, number, name, factor, label) VALUES (1, 7, 1, '20 %', 2000, 'A');
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto) VALUES (10, 7, 10, 'Bier', 0, 0, 'MAIN', 'N');
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (7, 10, 0, 0, 1, 3500000);
INSERT INTO amadeus.GlobalAcfs (id, code, name, organization_id, tan) VALUES (7001, 'ACF7001', 'Theke', 7, 'TAN7001');
INSERT INTO AcfInstances (id, organization_id, name, number, global_acf) VALUES (1, 7, 'Theke', 1, 7001);
INSERT INTO Terminals (id, organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, terminallogin_mode, profile_id, waiter_id, alias_id, parameters, monitoring_mode) VALUES (2, 7, 2, 'Kuechenmonitor', 1, 2, '2', 'PIN', 'AUTO', (SELECT id FROM OperationsProfiles WHERE number = 1), 0, 0, 'PERMITTED_WAITERS,NONE,*\n', 'MASTER');
INSERT INTO Terminals (id, organization_id, number, name, acf_id, terminaltype_id, serial_number, waiterlogin_mode, terminallogin_mode, profile_id, waiter_id, alias_id, parameters) VALUES (3, 7, 3, 'Schankanlage', 1, 4, '3', 'PIN', 'AUTO', (SELECT id FROM OperationsProfiles WHERE number = 1), 0, 0, 'PERMITTED_WAITERS,NONE,*\n');
INSERT INTO PrinterDevices (id, organization_id, number, name, acf_id, printertype_id, activeprofile_id) VALUES (1, 7, 1, 'Theke', 1, 1, 0);
INSERT INTO Documents (id, organization_id, number, name, document_type, bon_type, printer_id, drawer) VALUES (1, 7, 1, 'Thekenbon', 'BON', 'SUMMATION', 1, -1);
INSERT INTO Documents (id, organization_id, number, name, document_type, bon_type, printer_id, drawer, monitor_master_id) VALUES (2, 7, 2, 'Kuechenbon', 'BON', 'SUMMATION', 1, -1, 2);
INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES (7, 1, 1, 0), (7, 1, 2, 1), (7, 1, 3, 2), (7, 2, 1, 0), (7, 2, 2, 1), (7, 2, 3, 2);
UPDATE SalesArticlePrices SET bon1_id = 1 WHERE article_id = 10;
-- The waiter report (FUNC10) of the business closing, printed on printer 1 through virtual document 1.
INSERT INTO VirtualDocuments (id, organization_id, number, name, document_type, params) VALUES (1, 7, 1, 'Berichte', 'REPORT', 'FUNC10=Y');
INSERT INTO Documents (id, organization_id, number, name, document_type, report_type, printertype_id, drawer) VALUES (3, 7, 3, 'Kellnerbericht', 'REPORT', 'FUNC10', 1, -1);
INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES (7, 3, 14, 0), (7, 3, 202, 1), (7, 3, 15, 2);
-- Its finance section (200) with a format for the cash rows, as the document's design in the cockpit makes it.
INSERT INTO DocumentSection (id, organization_id, document_id, section_id, sectionsortnumber) VALUES (100, 7, 3, 200, 3);
INSERT INTO Formats (id, organization_id, number, name, criteria, document_section_id, sortnumber) VALUES (100, 7, 100, 'Bargeld', '<eqCriteria><field>type</field><value class="java.lang.String">report.finance.financetype.cash</value></eqCriteria>', 100, 0);
-- Its waiter section (202) with a format for the waiters' rows.
INSERT INTO Formats (id, organization_id, number, name, criteria, document_section_id, sortnumber) SELECT 101, 7, 101, 'Kellner', '<eqCriteria><field>type</field><value class="java.lang.String">report.waiter.waiter</value></eqCriteria>', id, 0 FROM DocumentSection WHERE document_id = 3 AND section_id = 202;
INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto) VALUES (11, 7, 11, 'Schnitzel', 0, 0, 'MAIN', 'N');
INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1, bon1_id) VALUES (7, 11, 0, 0, 1, 12000000, 2);
-- Timer: rule 1 runs macro 1 once (its job is due already); the macro sets the kitchen monitor to
-- operations profile 2 (SET with the XML <cmd><action><target>terminal</target><number>2</number>
-- <set>profile</set><value>2</value></action></cmd> in Base64).
INSERT INTO OperationsProfiles (id, organization_id, number, name) VALUES (3, 7, 2, 'Abend');
INSERT INTO Macros (id, organization_id, number, name, macro) VALUES (1, 7, 1, 'Abendprofil', 'set xml PGNtZD48YWN0aW9uPjx0YXJnZXQ+dGVybWluYWw8L3RhcmdldD48bnVtYmVyPjI8L251bWJlcj48c2V0PnByb2ZpbGU8L3NldD48dmFsdWU+MjwvdmFsdWU+PC9hY3Rpb24+PC9jbWQ+;');
INSERT INTO Recurrences (id, organization_id, recurrencytype, startdate, forever) VALUES (1, 7, 'SINGLE', '2000-01-01 00:00:00', 0);
INSERT INTO Triggers (id, organization_id, trigger_type, trigger_time) VALUES (1, 7, 'FIXED_TIME', '00:00');
INSERT INTO TimeRules (id, organization_id, number, name, macro_id, recurrence_id, trigger_id) VALUES (1, 7, 1, 'Abend', 1, 1, 1);
INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES (7, 1, '2000-01-01 00:00:00');
-- Rule 2 (inactive, so the timer leaves it) runs daily at 18:00 as the cockpit stores it.
INSERT INTO Recurrences (id, organization_id, recurrencytype, startdate, forever) VALUES (2, 7, 'DAILY', '2000-01-01 00:00:00', 1);
INSERT INTO Triggers (id, organization_id, trigger_type, trigger_time) VALUES (2, 7, 'FIXED_TIME', '180000');
INSERT INTO TimeRules (id, organization_id, is_active, number, name, macro_id, recurrence_id, trigger_id) VALUES (2, 7, 'N', 2, 'Taeglich', 1, 2, 2);
