package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Timerule;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The XML type name and namespace are declared only on this outer type. Every nested type uses an
 * empty name, so each maps as an anonymous type inside its parent element.
 */
@SuppressWarnings("squid:S1444")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "timerule", namespace = "http://www.vendor.example/replication", propOrder = {
        "action",
        "trigger",
        "recurrence"
})
public class TimeruleImpl implements Timerule {
    // JAXB reads and writes the fields directly (FIELD access), so these annotations, not the
    // getters and setters, decide the XML shape. The field type is the concrete nested class so
    // JAXB can instantiate it when unmarshalling.
    @XmlElement(required = true, type = ActionImpl.class)
    protected ActionImpl action;
    @XmlElement(required = true, type = TriggerImpl.class)
    protected TriggerImpl trigger;
    @XmlElement(required = true, type = RecurrenceImpl.class)
    protected RecurrenceImpl recurrence;
    // This is a primitive int. If the attribute is missing, the value stays 0 rather than null, so
    // callers cannot tell an absent number from a real 0.
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // This is the only optional attribute here. It is a boxed Integer, so null means the attribute
    // was absent and nothing is written for it when marshalling.
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // This is a primitive boolean. A missing attribute reads as false, not null.
    @XmlAttribute(name = "active", required = true)
    protected boolean active;
    // The dateTime schema type makes JAXB write the full date and time lexical form. The same
    // XMLGregorianCalendar instance is stored and returned, so changing it afterwards changes this
    // object.
    @XmlAttribute(name = "nextschedule", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar nextschedule;

    /**
     * Gets the value of the action property.
     *
     * @return possible object is
     * {@link ActionImpl }
     */
    @Override
    public Action getAction() {
        // Returns the stored concrete instance through the interface type. It is null if the
        // element was absent or was never set.
        return this.action;
    }

    /**
     * Sets the value of the action property.
     *
     * @param value allowed object is
     *              {@link ActionImpl }
     */
    @Override
    public void setAction(final Action value) {
        // The cast means only ActionImpl, or null, is accepted. Any other implementation of Action
        // fails here with a ClassCastException instead of being stored. The same holds for every
        // setter below that casts to an Impl class.
        this.action = (ActionImpl) value;
    }

    /**
     * Gets the value of the trigger property.
     *
     * @return possible object is
     * {@link TriggerImpl }
     */
    @Override
    public Trigger getTrigger() {
        return this.trigger;
    }

    /**
     * Sets the value of the trigger property.
     *
     * @param value allowed object is
     *              {@link TriggerImpl }
     */
    @Override
    public void setTrigger(final Trigger value) {
        // Only TriggerImpl or null is accepted. Another Trigger implementation throws a
        // ClassCastException.
        this.trigger = (TriggerImpl) value;
    }

    /**
     * Gets the value of the recurrence property.
     *
     * @return possible object is
     * {@link RecurrenceImpl }
     */
    @Override
    public Recurrence getRecurrence() {
        return this.recurrence;
    }

    /**
     * Sets the value of the recurrence property.
     *
     * @param value allowed object is
     *              {@link RecurrenceImpl }
     */
    @Override
    public void setRecurrence(final Recurrence value) {
        // Only RecurrenceImpl or null is accepted. Another Recurrence implementation throws a
        // ClassCastException.
        this.recurrence = (RecurrenceImpl) value;
    }

    /**
     * Gets the value of the number property.
     *
     */
    @Override
    public int getNumber() {
        return this.number;
    }

    /**
     * Sets the value of the number property.
     *
     */
    @Override
    public void setNumber(final int value) {
        this.number = value;
    }

    /**
     * Gets the value of the newnumber property.
     *
     * @return possible object is
     * {@link Integer }
     */
    @Override
    public Integer getNewnumber() {
        // May be null. Callers must not unbox it without a null check.
        return this.newnumber;
    }

    /**
     * Sets the value of the newnumber property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    @Override
    public void setNewnumber(final Integer value) {
        this.newnumber = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setName(final String value) {
        this.name = value;
    }

    /**
     * Gets the value of the active property.
     *
     */
    @Override
    public boolean isActive() {
        return this.active;
    }

    /**
     * Sets the value of the active property.
     *
     */
    @Override
    public void setActive(final boolean value) {
        this.active = value;
    }

    /**
     * Gets the value of the nextschedule property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    @Override
    public XMLGregorianCalendar getNextschedule() {
        // Returns the same mutable calendar that is held in the field, not a copy.
        return this.nextschedule;
    }

    /**
     * Sets the value of the nextschedule property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    @Override
    public void setNextschedule(final XMLGregorianCalendar value) {
        this.nextschedule = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     *
     * <p>The following schema fragment specifies the expected content contained within this class.
     *
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="target" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="number" type="{http://www.w3.org/2001/XMLSchema}int"/>
     *         &lt;element name="parameter" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="value" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "target",
            "number",
            "parameter",
            "value"
    })
    public static class ActionImpl implements Action {
        // Field names in every class must stay equal to the entries in its propOrder. Renaming a
        // field without updating propOrder makes JAXB reject the class when the context is built.
        @XmlElement(required = true)
        protected String target;
        // This field has no annotation, but it is still mapped because of FIELD access, with the
        // element name taken from the field name. As a primitive int, it reads as 0 when the
        // element is missing.
        protected int   number;
        @XmlElement(required = true)
        protected String parameter;
        @XmlElement(required = true)
        protected String value;

        /**
         * Gets the value of the target property.
         *
         * @return possible object is
         * {@link String }
         */
        @Override
        public String getTarget() {
            return this.target;
        }

        /**
         * Sets the value of the target property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        @Override
        public void setTarget(final String value) {
            this.target = value;
        }

        /**
         * Gets the value of the number property.
         *
         */
        @Override
        public int getNumber() {
            return this.number;
        }

        /**
         * Sets the value of the number property.
         *
         */
        @Override
        public void setNumber(final int value) {
            this.number = value;
        }

        /**
         * Gets the value of the parameter property.
         *
         * @return possible object is
         * {@link String }
         */
        @Override
        public String getParameter() {
            return this.parameter;
        }

        /**
         * Sets the value of the parameter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        @Override
        public void setParameter(final String value) {
            this.parameter = value;
        }

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        @Override
        public String getValue() {
            return this.value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        @Override
        public void setValue(final String value) {
            this.value = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     *
     * <p>The following schema fragment specifies the expected content contained within this class.
     *
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}single" minOccurs="0"/>
     *         &lt;element ref="{}daily" minOccurs="0"/>
     *         &lt;element ref="{}weekly" minOccurs="0"/>
     *         &lt;element ref="{}monthly" minOccurs="0"/>
     *         &lt;element ref="{}yearly" minOccurs="0"/>
     *         &lt;element ref="{}constraint"/>
     *         &lt;element ref="{}exception" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "single",
            "daily",
            "weekly",
            "monthly",
            "yearly",
            "constraint",
            "exception"
    })
    public static class RecurrenceImpl implements Recurrence {
        // These optional recurrence kinds are independent fields. Nothing in this class stops more
        // than one of them from being set at once, so any "exactly one kind" rule must be enforced
        // by the caller.
        @XmlElement(type = SingleImpl.class)
        protected SingleImpl     single;
        @XmlElement(type = DailyImpl.class)
        protected DailyImpl      daily;
        @XmlElement(type = WeeklyImpl.class)
        protected WeeklyImpl     weekly;
        @XmlElement(type = MonthlyImpl.class)
        protected MonthlyImpl    monthly;
        @XmlElement(type = YearlyImpl.class)
        protected YearlyImpl     yearly;
        // The constraint is the only required child of a recurrence.
        @XmlElement(required = true, type = ConstraintImpl.class)
        protected ConstraintImpl constraint;
        @XmlElement(type = ExceptionImpl.class)
        protected ExceptionImpl  exception;

        /**
         * Gets the value of the single property.
         *
         * @return possible object is
         * {@link SingleImpl }
         */
        @Override
        public Single getSingle() {
            // Null means the single element was absent. SingleImpl has no content, so its mere
            // presence is the information.
            return this.single;
        }

        /**
         * Sets the value of the single property.
         *
         * @param value allowed object is
         *              {@link SingleImpl }
         */
        @Override
        public void setSingle(final Single value) {
            this.single = (SingleImpl) value;
        }

        /**
         * Gets the value of the daily property.
         *
         * @return possible object is
         * {@link DailyImpl }
         */
        @Override
        public Daily getDaily() {
            return this.daily;
        }

        /**
         * Sets the value of the daily property.
         *
         * @param value allowed object is
         *              {@link DailyImpl }
         */
        @Override
        public void setDaily(final Daily value) {
            this.daily = (DailyImpl) value;
        }

        /**
         * Gets the value of the weekly property.
         *
         * @return possible object is
         * {@link WeeklyImpl }
         */
        @Override
        public Weekly getWeekly() {
            return this.weekly;
        }

        /**
         * Sets the value of the weekly property.
         *
         * @param value allowed object is
         *              {@link WeeklyImpl }
         */
        @Override
        public void setWeekly(final Weekly value) {
            this.weekly = (WeeklyImpl) value;
        }

        /**
         * Gets the value of the monthly property.
         *
         * @return possible object is
         * {@link MonthlyImpl }
         */
        @Override
        public Monthly getMonthly() {
            return this.monthly;
        }

        /**
         * Sets the value of the monthly property.
         *
         * @param value allowed object is
         *              {@link MonthlyImpl }
         */
        @Override
        public void setMonthly(final Monthly value) {
            this.monthly = (MonthlyImpl) value;
        }

        /**
         * Gets the value of the yearly property.
         *
         * @return possible object is
         * {@link YearlyImpl }
         */
        @Override
        public Yearly getYearly() {
            return this.yearly;
        }

        /**
         * Sets the value of the yearly property.
         *
         * @param value allowed object is
         *              {@link YearlyImpl }
         */
        @Override
        public void setYearly(final Yearly value) {
            this.yearly = (YearlyImpl) value;
        }

        /**
         * Gets the value of the constraint property.
         *
         * @return possible object is
         * {@link ConstraintImpl }
         */
        @Override
        public Constraint getConstraint() {
            return this.constraint;
        }

        /**
         * Sets the value of the constraint property.
         *
         * @param value allowed object is
         *              {@link ConstraintImpl }
         */
        @Override
        public void setConstraint(final Constraint value) {
            this.constraint = (ConstraintImpl) value;
        }

        /**
         * Gets the value of the exception property.
         *
         * @return possible object is
         * {@link ExceptionImpl }
         */
        @Override
        public Exception getException() {
            // Exception here is the nested Exception interface type, not java.lang.Exception. The
            // simple name resolves to the member type from the Recurrence contract.
            return this.exception;
        }

        /**
         * Sets the value of the exception property.
         *
         * @param value allowed object is
         *              {@link ExceptionImpl }
         */
        @Override
        public void setException(final Exception value) {
            // Only ExceptionImpl or null is accepted. Another implementation of the nested
            // Exception interface throws a ClassCastException.
            this.exception = (ExceptionImpl) value;
        }


        /**
         * <p>Java class for anonymous complex type.
         *
         * <p>The following schema fragment specifies the expected content contained within this class.
         *
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element name="startdate" type="{http://www.w3.org/2001/XMLSchema}date"/>
         *         &lt;element name="starttime" type="{http://www.w3.org/2001/XMLSchema}time" minOccurs="0"/>
         *         &lt;element name="enddate" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
         *         &lt;element name="endtime" type="{http://www.w3.org/2001/XMLSchema}time" minOccurs="0"/>
         *         &lt;element name="numberOfOccurrences" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "startdate",
                "starttime",
                "enddate",
                "endtime",
                "numberOfOccurrences"
        })
        public static class ConstraintImpl implements Constraint {
            // Only startdate is required. The time, end and count fields are optional and stay
            // null when absent.
            @XmlElement(required = true)
            @XmlSchemaType(name = "date")
            protected XMLGregorianCalendar startdate;
            // The time schema type means only the time of day is written, without a date part.
            @XmlSchemaType(name = "time")
            protected XMLGregorianCalendar starttime;
            @XmlSchemaType(name = "date")
            protected XMLGregorianCalendar enddate;
            @XmlSchemaType(name = "time")
            protected XMLGregorianCalendar endtime;
            // This is a boxed Integer, so an absent element is null, not 0.
            protected Integer numberOfOccurrences;

            /**
             * Gets the value of the startdate property.
             *
             * @return possible object is
             * {@link XMLGregorianCalendar }
             */
            @Override
            public XMLGregorianCalendar getStartdate() {
                return this.startdate;
            }

            /**
             * Sets the value of the startdate property.
             *
             * @param value allowed object is
             *              {@link XMLGregorianCalendar }
             */
            @Override
            public void setStartdate(final XMLGregorianCalendar value) {
                this.startdate = value;
            }

            /**
             * Gets the value of the starttime property.
             *
             * @return possible object is
             * {@link XMLGregorianCalendar }
             */
            @Override
            public XMLGregorianCalendar getStarttime() {
                return this.starttime;
            }

            /**
             * Sets the value of the starttime property.
             *
             * @param value allowed object is
             *              {@link XMLGregorianCalendar }
             */
            @Override
            public void setStarttime(final XMLGregorianCalendar value) {
                this.starttime = value;
            }

            /**
             * Gets the value of the enddate property.
             *
             * @return possible object is
             * {@link XMLGregorianCalendar }
             */
            @Override
            public XMLGregorianCalendar getEnddate() {
                return this.enddate;
            }

            /**
             * Sets the value of the enddate property.
             *
             * @param value allowed object is
             *              {@link XMLGregorianCalendar }
             */
            @Override
            public void setEnddate(final XMLGregorianCalendar value) {
                this.enddate = value;
            }

            /**
             * Gets the value of the endtime property.
             *
             * @return possible object is
             * {@link XMLGregorianCalendar }
             */
            @Override
            public XMLGregorianCalendar getEndtime() {
                return this.endtime;
            }

            /**
             * Sets the value of the endtime property.
             *
             * @param value allowed object is
             *              {@link XMLGregorianCalendar }
             */
            @Override
            public void setEndtime(final XMLGregorianCalendar value) {
                this.endtime = value;
            }

            /**
             * Gets the value of the numberOfOccurrences property.
             *
             * @return possible object is
             * {@link Integer }
             */
            @Override
            public Integer getNumberOfOccurrences() {
                return this.numberOfOccurrences;
            }

            /**
             * Sets the value of the numberOfOccurrences property.
             *
             * @param value allowed object is
             *              {@link Integer }
             */
            @Override
            public void setNumberOfOccurrences(final Integer value) {
                this.numberOfOccurrences = value;
            }

        }


        /**
         * <p>Java class for anonymous complex type.
         *
         * <p>The following schema fragment specifies the expected content contained within this class.
         *
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}delta" minOccurs="0"/>
         *         &lt;element ref="{}workdayOnly" minOccurs="0"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "delta",
                "workdayOnly"
        })
        public static class DailyImpl implements Daily {
            // The defaultValue applies only inside JAXB's XML handling. The getter below returns
            // the raw field, so an absent element still reads as null here, not 0.
            @XmlElement(defaultValue = "0")
            protected Integer delta;
            // The getter returns null when the element is absent. The false default is not
            // substituted in Java.
            @XmlElement(defaultValue = "false")
            protected Boolean workdayOnly;

            /**
             * Gets the value of the delta property.
             *
             * @return possible object is
             * {@link Integer }
             */
            @Override
            public Integer getDelta() {
                return this.delta;
            }

            /**
             * Sets the value of the delta property.
             *
             * @param value allowed object is
             *              {@link Integer }
             */
            @Override
            public void setDelta(final Integer value) {
                this.delta = value;
            }

            /**
             * Gets the value of the workdayOnly property.
             *
             * @return possible object is
             * {@link Boolean }
             */
            @Override
            public Boolean isWorkdayOnly() {
                // This getter returns a Boolean, not a boolean, so unboxing a null result throws a
                // NullPointerException.
                return this.workdayOnly;
            }

            /**
             * Sets the value of the workdayOnly property.
             *
             * @param value allowed object is
             *              {@link Boolean }
             */
            @Override
            public void setWorkdayOnly(final Boolean value) {
                this.workdayOnly = value;
            }

        }


        /**
         * <p>Java class for anonymous complex type.
         *
         * <p>The following schema fragment specifies the expected content contained within this class.
         *
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}weekdays" minOccurs="0"/>
         *         &lt;element ref="{}fixed" minOccurs="0"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "weekdays",
                "fixed"
        })
        public static class ExceptionImpl implements Exception {
            // WeekdaysImpl here resolves to ExceptionImpl's own nested class, whose declared
            // defaults are false. The other recurrence kinds use their own WeekdaysImpl classes,
            // with true defaults.
            @XmlElement(type = WeekdaysImpl.class)
            protected WeekdaysImpl weekdays;
            @XmlElement(type = FixedImpl.class)
            protected FixedImpl    fixed;

            /**
             * Gets the value of the weekdays property.
             *
             * @return possible object is
             * {@link WeekdaysImpl }
             */
            @Override
            public Weekdays getWeekdays() {
                return this.weekdays;
            }

            /**
             * Sets the value of the weekdays property.
             *
             * @param value allowed object is
             *              {@link WeekdaysImpl }
             */
            @Override
            public void setWeekdays(final Weekdays value) {
                // Only ExceptionImpl.WeekdaysImpl is accepted. A WeekdaysImpl taken from
                // WeeklyImpl, MonthlyImpl or YearlyImpl is a different class and throws a
                // ClassCastException here, even though they share the same simple name.
                this.weekdays = (WeekdaysImpl) value;
            }

            /**
             * Gets the value of the fixed property.
             *
             * @return possible object is
             * {@link FixedImpl }
             */
            @Override
            public Fixed getFixed() {
                return this.fixed;
            }

            /**
             * Sets the value of the fixed property.
             *
             * @param value allowed object is
             *              {@link FixedImpl }
             */
            @Override
            public void setFixed(final Fixed value) {
                // Only FixedImpl or null is accepted.
                this.fixed = (FixedImpl) value;
            }


            /**
             * <p>Java class for anonymous complex type.
             *
             * <p>The following schema fragment specifies the expected content contained within this class.
             *
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element name="date" type="{http://www.w3.org/2001/XMLSchema}date" maxOccurs="unbounded"/>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = "date"
            )
            public static class FixedImpl implements Fixed {
                /**
                 * The element is repeated once for each list entry, and each entry is written with
                 * the date schema type. An empty or null list writes no date elements.
                 */
                @XmlSchemaType(name = "date")
                protected List<XMLGregorianCalendar> date;

                /**
                 * Gets the value of the date property.
                 *
                 * <p>This accessor method returns a reference to the live list,
                 * not a snapshot. Therefore any modification you make to the
                 * returned list will be present inside the JAXB object.
                 * This is why there is not a <CODE>set</CODE> method for the date property.
                 *
                 * <p>For example, to add a new item, do as follows:
                 * <pre>
                 *    getDate().add(newItem);
                 * </pre>
                 *
                 *
                 * <p>Objects of the following type(s) are allowed in the list
                 * {@link XMLGregorianCalendar }
                 */
                @Override
                public List<XMLGregorianCalendar> getDate() {
                    // The list is created lazily, so this getter never returns null. Calling it on
                    // a fresh object allocates an empty list as a side effect.
                    if (this.date == null) {
                        this.date = new ArrayList<>();
                    }
                    // The live list is returned. Additions and removals change this object
                    // directly, and there is no setter to replace the list.
                    return this.date;
                }

            }


            /**
             * <p>Java class for anonymous complex type.
             *
             * <p>The following schema fragment specifies the expected content contained within this class.
             *
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element ref="{}mon" minOccurs="0"/>
             *         &lt;element ref="{}tue" minOccurs="0"/>
             *         &lt;element ref="{}wed" minOccurs="0"/>
             *         &lt;element ref="{}thu" minOccurs="0"/>
             *         &lt;element ref="{}fri" minOccurs="0"/>
             *         &lt;element ref="{}sat" minOccurs="0"/>
             *         &lt;element ref="{}sun" minOccurs="0"/>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                    "mon",
                    "tue",
                    "wed",
                    "thu",
                    "fri",
                    "sat",
                    "sun"
            })
            public static class WeekdaysImpl implements Weekdays {
                // These weekday flags declare false as their default, unlike the other
                // WeekdaysImpl classes, which declare true. The getters do not apply either
                // default, so absent flags read as null.
                @XmlElement(defaultValue = "false")
                protected Boolean mon;
                @XmlElement(defaultValue = "false")
                protected Boolean tue;
                @XmlElement(defaultValue = "false")
                protected Boolean wed;
                @XmlElement(defaultValue = "false")
                protected Boolean thu;
                @XmlElement(defaultValue = "false")
                protected Boolean fri;
                @XmlElement(defaultValue = "false")
                protected Boolean sat;
                @XmlElement(defaultValue = "false")
                protected Boolean sun;

                /**
                 * Gets the value of the mon property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isMon() {
                    // Null means the flag was absent. Treat null according to the declared default
                    // (false for this class) rather than unboxing it directly.
                    return this.mon;
                }

                /**
                 * Sets the value of the mon property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setMon(final Boolean value) {
                    this.mon = value;
                }

                /**
                 * Gets the value of the tue property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isTue() {
                    return this.tue;
                }

                /**
                 * Sets the value of the tue property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setTue(final Boolean value) {
                    this.tue = value;
                }

                /**
                 * Gets the value of the wed property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isWed() {
                    return this.wed;
                }

                /**
                 * Sets the value of the wed property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setWed(final Boolean value) {
                    this.wed = value;
                }

                /**
                 * Gets the value of the thu property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isThu() {
                    return this.thu;
                }

                /**
                 * Sets the value of the thu property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setThu(final Boolean value) {
                    this.thu = value;
                }

                /**
                 * Gets the value of the fri property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isFri() {
                    return this.fri;
                }

                /**
                 * Sets the value of the fri property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setFri(final Boolean value) {
                    this.fri = value;
                }

                /**
                 * Gets the value of the sat property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSat() {
                    return this.sat;
                }

                /**
                 * Sets the value of the sat property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSat(final Boolean value) {
                    this.sat = value;
                }

                /**
                 * Gets the value of the sun property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSun() {
                    return this.sun;
                }

                /**
                 * Sets the value of the sun property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSun(final Boolean value) {
                    this.sun = value;
                }

            }

        }


        /**
         * <p>Java class for anonymous complex type.
         *
         * <p>The following schema fragment specifies the expected content contained within this class.
         *
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}delta" minOccurs="0"/>
         *         &lt;element ref="{}dayOfMonth" minOccurs="0"/>
         *         &lt;element ref="{}weekdays"/>
         *         &lt;element ref="{}weekOfMonth" minOccurs="0"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "delta",
                "dayOfMonth",
                "weekdays",
                "weekOfMonth"
        })
        public static class MonthlyImpl implements Monthly {
            // The getter returns null when the element is absent. The 0 default is not applied in
            // Java.
            @XmlElement(defaultValue = "0")
            protected Integer        delta;
            @XmlElement(defaultValue = "0")
            protected Integer        dayOfMonth;
            // This refers to MonthlyImpl's own nested WeekdaysImpl, and it is the required child
            // of a monthly rule.
            @XmlElement(required = true, type = WeekdaysImpl.class)
            protected WeekdaysImpl   weekdays;
            // This refers to MonthlyImpl's own nested WeekOfMonthImpl. YearlyImpl declares a
            // separate class with the same name.
            @XmlElement(type = WeekOfMonthImpl.class)
            protected WeekOfMonthImpl weekOfMonth;

            /**
             * Gets the value of the delta property.
             *
             * @return possible object is
             * {@link Integer }
             */
            @Override
            public Integer getDelta() {
                return this.delta;
            }

            /**
             * Sets the value of the delta property.
             *
             * @param value allowed object is
             *              {@link Integer }
             */
            @Override
            public void setDelta(final Integer value) {
                this.delta = value;
            }

            /**
             * Gets the value of the dayOfMonth property.
             *
             * @return possible object is
             * {@link Integer }
             */
            @Override
            public Integer getDayOfMonth() {
                return this.dayOfMonth;
            }

            /**
             * Sets the value of the dayOfMonth property.
             *
             * @param value allowed object is
             *              {@link Integer }
             */
            @Override
            public void setDayOfMonth(final Integer value) {
                this.dayOfMonth = value;
            }

            /**
             * Gets the value of the weekdays property.
             *
             * @return possible object is
             * {@link WeekdaysImpl }
             */
            @Override
            public Weekdays getWeekdays() {
                return this.weekdays;
            }

            /**
             * Sets the value of the weekdays property.
             *
             * @param value allowed object is
             *              {@link WeekdaysImpl }
             */
            @Override
            public void setWeekdays(final Weekdays value) {
                // Only MonthlyImpl.WeekdaysImpl or null is accepted. Weekday objects from the
                // other recurrence kinds are different classes and throw a ClassCastException.
                this.weekdays = (WeekdaysImpl) value;
            }

            /**
             * Gets the value of the weekOfMonth property.
             *
             * @return possible object is
             * {@link WeekOfMonthImpl }
             */
            @Override
            public WeekOfMonth getWeekOfMonth() {
                return this.weekOfMonth;
            }

            /**
             * Sets the value of the weekOfMonth property.
             *
             * @param value allowed object is
             *              {@link WeekOfMonthImpl }
             */
            @Override
            public void setWeekOfMonth(final WeekOfMonth value) {
                // Only MonthlyImpl.WeekOfMonthImpl or null is accepted. The YearlyImpl class of
                // the same name is rejected with a ClassCastException.
                this.weekOfMonth = (WeekOfMonthImpl) value;
            }


            /**
             * <p>Java class for anonymous complex type.
             *
             * <p>The following schema fragment specifies the expected content contained within this class.
             *
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element ref="{}first" minOccurs="0"/>
             *         &lt;element ref="{}second" minOccurs="0"/>
             *         &lt;element ref="{}third" minOccurs="0"/>
             *         &lt;element ref="{}fourth" minOccurs="0"/>
             *         &lt;element ref="{}last" minOccurs="0"/>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                    "first",
                    "second",
                    "third",
                    "fourth",
                    "last"
            })
            public static class WeekOfMonthImpl implements WeekOfMonth {
                // All five week flags declare true as their default. An absent flag reads as null
                // from the getter, not true.
                @XmlElement(defaultValue = "true")
                protected Boolean first;
                @XmlElement(defaultValue = "true")
                protected Boolean second;
                @XmlElement(defaultValue = "true")
                protected Boolean third;
                @XmlElement(defaultValue = "true")
                protected Boolean fourth;
                @XmlElement(defaultValue = "true")
                protected Boolean last;

                /**
                 * Gets the value of the first property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isFirst() {
                    // Null means the element was absent. Unboxing it without a check throws a
                    // NullPointerException.
                    return this.first;
                }

                /**
                 * Sets the value of the first property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setFirst(final Boolean value) {
                    this.first = value;
                }

                /**
                 * Gets the value of the second property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSecond() {
                    return this.second;
                }

                /**
                 * Sets the value of the second property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSecond(final Boolean value) {
                    this.second = value;
                }

                /**
                 * Gets the value of the third property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isThird() {
                    return this.third;
                }

                /**
                 * Sets the value of the third property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setThird(final Boolean value) {
                    this.third = value;
                }

                /**
                 * Gets the value of the fourth property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isFourth() {
                    return this.fourth;
                }

                /**
                 * Sets the value of the fourth property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setFourth(final Boolean value) {
                    this.fourth = value;
                }

                /**
                 * Gets the value of the last property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isLast() {
                    return this.last;
                }

                /**
                 * Sets the value of the last property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setLast(final Boolean value) {
                    this.last = value;
                }

            }


            /**
             * <p>Java class for anonymous complex type.
             *
             * <p>The following schema fragment specifies the expected content contained within this class.
             *
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element ref="{}mon" minOccurs="0"/>
             *         &lt;element ref="{}tue" minOccurs="0"/>
             *         &lt;element ref="{}wed" minOccurs="0"/>
             *         &lt;element ref="{}thu" minOccurs="0"/>
             *         &lt;element ref="{}fri" minOccurs="0"/>
             *         &lt;element ref="{}sat" minOccurs="0"/>
             *         &lt;element ref="{}sun" minOccurs="0"/>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                    "mon",
                    "tue",
                    "wed",
                    "thu",
                    "fri",
                    "sat",
                    "sun"
            })
            public static class WeekdaysImpl implements Weekdays {
                // These flags declare true as their default, unlike ExceptionImpl's weekday flags.
                // The getter still returns null when a flag is absent.
                @XmlElement(defaultValue = "true")
                protected Boolean mon;
                @XmlElement(defaultValue = "true")
                protected Boolean tue;
                @XmlElement(defaultValue = "true")
                protected Boolean wed;
                @XmlElement(defaultValue = "true")
                protected Boolean thu;
                @XmlElement(defaultValue = "true")
                protected Boolean fri;
                @XmlElement(defaultValue = "true")
                protected Boolean sat;
                @XmlElement(defaultValue = "true")
                protected Boolean sun;

                /**
                 * Gets the value of the mon property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isMon() {
                    // Null means absent. By the declared default, it would count as true.
                    return this.mon;
                }

                /**
                 * Sets the value of the mon property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setMon(final Boolean value) {
                    this.mon = value;
                }

                /**
                 * Gets the value of the tue property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isTue() {
                    return this.tue;
                }

                /**
                 * Sets the value of the tue property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setTue(final Boolean value) {
                    this.tue = value;
                }

                /**
                 * Gets the value of the wed property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isWed() {
                    return this.wed;
                }

                /**
                 * Sets the value of the wed property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setWed(final Boolean value) {
                    this.wed = value;
                }

                /**
                 * Gets the value of the thu property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isThu() {
                    return this.thu;
                }

                /**
                 * Sets the value of the thu property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setThu(final Boolean value) {
                    this.thu = value;
                }

                /**
                 * Gets the value of the fri property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isFri() {
                    return this.fri;
                }

                /**
                 * Sets the value of the fri property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setFri(final Boolean value) {
                    this.fri = value;
                }

                /**
                 * Gets the value of the sat property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSat() {
                    return this.sat;
                }

                /**
                 * Sets the value of the sat property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSat(final Boolean value) {
                    this.sat = value;
                }

                /**
                 * Gets the value of the sun property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSun() {
                    return this.sun;
                }

                /**
                 * Sets the value of the sun property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSun(final Boolean value) {
                    this.sun = value;
                }

            }

        }


        /**
         * <p>Java class for anonymous complex type.
         *
         * <p>The following schema fragment specifies the expected content contained within this class.
         *
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"/>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class SingleImpl implements Single {

        }


        /**
         * <p>Java class for anonymous complex type.
         *
         * <p>The following schema fragment specifies the expected content contained within this class.
         *
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}delta" minOccurs="0"/>
         *         &lt;element ref="{}weekdays" minOccurs="0"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "delta",
                "weekdays"
        })
        public static class WeeklyImpl implements Weekly {
            // The getter returns null when the element is absent. The 0 default is not applied in
            // Java.
            @XmlElement(defaultValue = "0")
            protected Integer                 delta;
            // Unlike in the monthly and yearly rules, weekdays is optional in a weekly rule and
            // may stay null.
            @XmlElement(type = WeekdaysImpl.class)
            protected WeekdaysImpl weekdays;

            /**
             * Gets the value of the delta property.
             *
             * @return possible object is
             * {@link Integer }
             */
            @Override
            public Integer getDelta() {
                return this.delta;
            }

            /**
             * Sets the value of the delta property.
             *
             * @param value allowed object is
             *              {@link Integer }
             */
            @Override
            public void setDelta(final Integer value) {
                this.delta = value;
            }

            /**
             * Gets the value of the weekdays property.
             *
             * @return possible object is
             * {@link WeekdaysImpl }
             */
            @Override
            public Weekdays getWeekdays() {
                return this.weekdays;
            }

            /**
             * Sets the value of the weekdays property.
             *
             * @param value allowed object is
             *              {@link WeekdaysImpl }
             */
            @Override
            public void setWeekdays(final Weekdays value) {
                // Only WeeklyImpl.WeekdaysImpl or null is accepted. The same-named classes in the
                // other recurrence kinds throw a ClassCastException.
                this.weekdays = (WeekdaysImpl) value;
            }


            /**
             * <p>Java class for anonymous complex type.
             *
             * <p>The following schema fragment specifies the expected content contained within this class.
             *
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element ref="{}mon" minOccurs="0"/>
             *         &lt;element ref="{}tue" minOccurs="0"/>
             *         &lt;element ref="{}wed" minOccurs="0"/>
             *         &lt;element ref="{}thu" minOccurs="0"/>
             *         &lt;element ref="{}fri" minOccurs="0"/>
             *         &lt;element ref="{}sat" minOccurs="0"/>
             *         &lt;element ref="{}sun" minOccurs="0"/>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                    "mon",
                    "tue",
                    "wed",
                    "thu",
                    "fri",
                    "sat",
                    "sun"
            })
            public static class WeekdaysImpl implements Weekdays {
                // These flags declare true as their default. The getters return null for absent
                // flags.
                @XmlElement(defaultValue = "true")
                protected Boolean mon;
                @XmlElement(defaultValue = "true")
                protected Boolean tue;
                @XmlElement(defaultValue = "true")
                protected Boolean wed;
                @XmlElement(defaultValue = "true")
                protected Boolean thu;
                @XmlElement(defaultValue = "true")
                protected Boolean fri;
                @XmlElement(defaultValue = "true")
                protected Boolean sat;
                @XmlElement(defaultValue = "true")
                protected Boolean sun;

                /**
                 * Gets the value of the mon property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isMon() {
                    return this.mon;
                }

                /**
                 * Sets the value of the mon property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setMon(final Boolean value) {
                    this.mon = value;
                }

                /**
                 * Gets the value of the tue property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isTue() {
                    return this.tue;
                }

                /**
                 * Sets the value of the tue property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setTue(final Boolean value) {
                    this.tue = value;
                }

                /**
                 * Gets the value of the wed property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isWed() {
                    return this.wed;
                }

                /**
                 * Sets the value of the wed property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setWed(final Boolean value) {
                    this.wed = value;
                }

                /**
                 * Gets the value of the thu property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isThu() {
                    return this.thu;
                }

                /**
                 * Sets the value of the thu property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setThu(final Boolean value) {
                    this.thu = value;
                }

                /**
                 * Gets the value of the fri property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isFri() {
                    return this.fri;
                }

                /**
                 * Sets the value of the fri property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setFri(final Boolean value) {
                    this.fri = value;
                }

                /**
                 * Gets the value of the sat property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSat() {
                    return this.sat;
                }

                /**
                 * Sets the value of the sat property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSat(final Boolean value) {
                    this.sat = value;
                }

                /**
                 * Gets the value of the sun property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSun() {
                    return this.sun;
                }

                /**
                 * Sets the value of the sun property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSun(final Boolean value) {
                    this.sun = value;
                }

            }

        }


        /**
         * <p>Java class for anonymous complex type.
         *
         * <p>The following schema fragment specifies the expected content contained within this class.
         *
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}delta" minOccurs="0"/>
         *         &lt;element ref="{}dayOfMonth" minOccurs="0"/>
         *         &lt;element ref="{}weekdays"/>
         *         &lt;element ref="{}weekOfMonth" minOccurs="0"/>
         *         &lt;element ref="{}monthOfYear" minOccurs="0"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "delta",
                "dayOfMonth",
                "weekdays",
                "weekOfMonth",
                "monthOfYear"
        })
        public static class YearlyImpl implements Yearly {
            // The getter returns null when the element is absent. The 0 default is not applied in
            // Java.
            @XmlElement(defaultValue = "0")
            protected Integer            delta;
            @XmlElement(defaultValue = "0")
            protected Integer            dayOfMonth;
            // This refers to YearlyImpl's own nested WeekdaysImpl, and it is required in a yearly
            // rule.
            @XmlElement(required = true, type = WeekdaysImpl.class)
            protected WeekdaysImpl       weekdays;
            @XmlElement(type = WeekOfMonthImpl.class)
            protected WeekOfMonthImpl    weekOfMonth;
            // This is optional. Null means no month restriction was sent.
            @XmlElement(type = MonthOfYearImpl.class)
            protected MonthOfYearImpl    monthOfYear;

            /**
             * Gets the value of the delta property.
             *
             * @return possible object is
             * {@link Integer }
             */
            @Override
            public Integer getDelta() {
                return this.delta;
            }

            /**
             * Sets the value of the delta property.
             *
             * @param value allowed object is
             *              {@link Integer }
             */
            @Override
            public void setDelta(final Integer value) {
                this.delta = value;
            }

            /**
             * Gets the value of the dayOfMonth property.
             *
             * @return possible object is
             * {@link Integer }
             */
            @Override
            public Integer getDayOfMonth() {
                return this.dayOfMonth;
            }

            /**
             * Sets the value of the dayOfMonth property.
             *
             * @param value allowed object is
             *              {@link Integer }
             */
            @Override
            public void setDayOfMonth(final Integer value) {
                this.dayOfMonth = value;
            }

            /**
             * Gets the value of the weekdays property.
             *
             * @return possible object is
             * {@link WeekdaysImpl }
             */
            @Override
            public Weekdays getWeekdays() {
                return this.weekdays;
            }

            /**
             * Sets the value of the weekdays property.
             *
             * @param value allowed object is
             *              {@link WeekdaysImpl }
             */
            @Override
            public void setWeekdays(final Weekdays value) {
                // Only YearlyImpl.WeekdaysImpl or null is accepted. Other same-named classes throw
                // a ClassCastException.
                this.weekdays = (WeekdaysImpl) value;
            }

            /**
             * Gets the value of the weekOfMonth property.
             *
             * @return possible object is
             * {@link WeekOfMonthImpl }
             */
            @Override
            public WeekOfMonth getWeekOfMonth() {
                return this.weekOfMonth;
            }

            /**
             * Sets the value of the weekOfMonth property.
             *
             * @param value allowed object is
             *              {@link WeekOfMonthImpl }
             */
            @Override
            public void setWeekOfMonth(final WeekOfMonth value) {
                // Only YearlyImpl.WeekOfMonthImpl or null is accepted. MonthlyImpl.WeekOfMonthImpl
                // throws a ClassCastException.
                this.weekOfMonth = (WeekOfMonthImpl) value;
            }

            /**
             * Gets the value of the monthOfYear property.
             *
             * @return possible object is
             * {@link MonthOfYearImpl }
             */
            @Override
            public MonthOfYear getMonthOfYear() {
                return this.monthOfYear;
            }

            /**
             * Sets the value of the monthOfYear property.
             *
             * @param value allowed object is
             *              {@link MonthOfYearImpl }
             */
            @Override
            public void setMonthOfYear(final MonthOfYear value) {
                // Only MonthOfYearImpl or null is accepted.
                this.monthOfYear = (MonthOfYearImpl) value;
            }


            /**
             * <p>Java class for anonymous complex type.
             *
             * <p>The following schema fragment specifies the expected content contained within this class.
             *
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element ref="{}jan" minOccurs="0"/>
             *         &lt;element ref="{}feb" minOccurs="0"/>
             *         &lt;element ref="{}mar" minOccurs="0"/>
             *         &lt;element ref="{}apr" minOccurs="0"/>
             *         &lt;element ref="{}may" minOccurs="0"/>
             *         &lt;element ref="{}jun" minOccurs="0"/>
             *         &lt;element ref="{}jul" minOccurs="0"/>
             *         &lt;element ref="{}aug" minOccurs="0"/>
             *         &lt;element ref="{}sep" minOccurs="0"/>
             *         &lt;element ref="{}oct" minOccurs="0"/>
             *         &lt;element ref="{}nov" minOccurs="0"/>
             *         &lt;element ref="{}dec" minOccurs="0"/>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                    "jan",
                    "feb",
                    "mar",
                    "apr",
                    "may",
                    "jun",
                    "jul",
                    "aug",
                    "sep",
                    "oct",
                    "nov",
                    "dec"
            })
            public static class MonthOfYearImpl implements MonthOfYear {
                // All twelve month flags declare true as their default. The getters return null
                // for absent flags rather than true.
                @XmlElement(defaultValue = "true")
                protected Boolean jan;
                @XmlElement(defaultValue = "true")
                protected Boolean feb;
                @XmlElement(defaultValue = "true")
                protected Boolean mar;
                @XmlElement(defaultValue = "true")
                protected Boolean apr;
                @XmlElement(defaultValue = "true")
                protected Boolean may;
                @XmlElement(defaultValue = "true")
                protected Boolean jun;
                @XmlElement(defaultValue = "true")
                protected Boolean jul;
                @XmlElement(defaultValue = "true")
                protected Boolean aug;
                @XmlElement(defaultValue = "true")
                protected Boolean sep;
                @XmlElement(defaultValue = "true")
                protected Boolean oct;
                @XmlElement(defaultValue = "true")
                protected Boolean nov;
                @XmlElement(defaultValue = "true")
                protected Boolean dec;

                /**
                 * Gets the value of the jan property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isJan() {
                    // Null means the element was absent. Unboxing it without a check throws a
                    // NullPointerException.
                    return this.jan;
                }

                /**
                 * Sets the value of the jan property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setJan(final Boolean value) {
                    this.jan = value;
                }

                /**
                 * Gets the value of the feb property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isFeb() {
                    return this.feb;
                }

                /**
                 * Sets the value of the feb property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setFeb(final Boolean value) {
                    this.feb = value;
                }

                /**
                 * Gets the value of the mar property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isMar() {
                    return this.mar;
                }

                /**
                 * Sets the value of the mar property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setMar(final Boolean value) {
                    this.mar = value;
                }

                /**
                 * Gets the value of the apr property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isApr() {
                    return this.apr;
                }

                /**
                 * Sets the value of the apr property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setApr(final Boolean value) {
                    this.apr = value;
                }

                /**
                 * Gets the value of the may property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isMay() {
                    return this.may;
                }

                /**
                 * Sets the value of the may property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setMay(final Boolean value) {
                    this.may = value;
                }

                /**
                 * Gets the value of the jun property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isJun() {
                    return this.jun;
                }

                /**
                 * Sets the value of the jun property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setJun(final Boolean value) {
                    this.jun = value;
                }

                /**
                 * Gets the value of the jul property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isJul() {
                    return this.jul;
                }

                /**
                 * Sets the value of the jul property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setJul(final Boolean value) {
                    this.jul = value;
                }

                /**
                 * Gets the value of the aug property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isAug() {
                    return this.aug;
                }

                /**
                 * Sets the value of the aug property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setAug(final Boolean value) {
                    this.aug = value;
                }

                /**
                 * Gets the value of the sep property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSep() {
                    return this.sep;
                }

                /**
                 * Sets the value of the sep property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSep(final Boolean value) {
                    this.sep = value;
                }

                /**
                 * Gets the value of the oct property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isOct() {
                    return this.oct;
                }

                /**
                 * Sets the value of the oct property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setOct(final Boolean value) {
                    this.oct = value;
                }

                /**
                 * Gets the value of the nov property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isNov() {
                    return this.nov;
                }

                /**
                 * Sets the value of the nov property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setNov(final Boolean value) {
                    this.nov = value;
                }

                /**
                 * Gets the value of the dec property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isDec() {
                    return this.dec;
                }

                /**
                 * Sets the value of the dec property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setDec(final Boolean value) {
                    this.dec = value;
                }

            }


            /**
             * <p>Java class for anonymous complex type.
             *
             * <p>The following schema fragment specifies the expected content contained within this class.
             *
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element ref="{}first" minOccurs="0"/>
             *         &lt;element ref="{}second" minOccurs="0"/>
             *         &lt;element ref="{}third" minOccurs="0"/>
             *         &lt;element ref="{}fourth" minOccurs="0"/>
             *         &lt;element ref="{}last" minOccurs="0"/>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                    "first",
                    "second",
                    "third",
                    "fourth",
                    "last"
            })
            public static class WeekOfMonthImpl implements WeekOfMonth {
                // This is a separate class from MonthlyImpl.WeekOfMonthImpl, even though the
                // fields and defaults are the same. The two are not interchangeable through the
                // setters.
                @XmlElement(defaultValue = "true")
                protected Boolean first;
                @XmlElement(defaultValue = "true")
                protected Boolean second;
                @XmlElement(defaultValue = "true")
                protected Boolean third;
                @XmlElement(defaultValue = "true")
                protected Boolean fourth;
                @XmlElement(defaultValue = "true")
                protected Boolean last;

                /**
                 * Gets the value of the first property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isFirst() {
                    return this.first;
                }

                /**
                 * Sets the value of the first property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setFirst(final Boolean value) {
                    this.first = value;
                }

                /**
                 * Gets the value of the second property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSecond() {
                    return this.second;
                }

                /**
                 * Sets the value of the second property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSecond(final Boolean value) {
                    this.second = value;
                }

                /**
                 * Gets the value of the third property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isThird() {
                    return this.third;
                }

                /**
                 * Sets the value of the third property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setThird(final Boolean value) {
                    this.third = value;
                }

                /**
                 * Gets the value of the fourth property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isFourth() {
                    return this.fourth;
                }

                /**
                 * Sets the value of the fourth property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setFourth(final Boolean value) {
                    this.fourth = value;
                }

                /**
                 * Gets the value of the last property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isLast() {
                    return this.last;
                }

                /**
                 * Sets the value of the last property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setLast(final Boolean value) {
                    this.last = value;
                }

            }


            /**
             * <p>Java class for anonymous complex type.
             *
             * <p>The following schema fragment specifies the expected content contained within this class.
             *
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element ref="{}mon" minOccurs="0"/>
             *         &lt;element ref="{}tue" minOccurs="0"/>
             *         &lt;element ref="{}wed" minOccurs="0"/>
             *         &lt;element ref="{}thu" minOccurs="0"/>
             *         &lt;element ref="{}fri" minOccurs="0"/>
             *         &lt;element ref="{}sat" minOccurs="0"/>
             *         &lt;element ref="{}sun" minOccurs="0"/>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                    "mon",
                    "tue",
                    "wed",
                    "thu",
                    "fri",
                    "sat",
                    "sun"
            })
            public static class WeekdaysImpl implements Weekdays {
                // These flags declare true as their default. The getters return null for absent
                // flags.
                @XmlElement(defaultValue = "true")
                protected Boolean mon;
                @XmlElement(defaultValue = "true")
                protected Boolean tue;
                @XmlElement(defaultValue = "true")
                protected Boolean wed;
                @XmlElement(defaultValue = "true")
                protected Boolean thu;
                @XmlElement(defaultValue = "true")
                protected Boolean fri;
                @XmlElement(defaultValue = "true")
                protected Boolean sat;
                @XmlElement(defaultValue = "true")
                protected Boolean sun;

                /**
                 * Gets the value of the mon property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isMon() {
                    return this.mon;
                }

                /**
                 * Sets the value of the mon property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setMon(final Boolean value) {
                    this.mon = value;
                }

                /**
                 * Gets the value of the tue property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isTue() {
                    return this.tue;
                }

                /**
                 * Sets the value of the tue property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setTue(final Boolean value) {
                    this.tue = value;
                }

                /**
                 * Gets the value of the wed property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isWed() {
                    return this.wed;
                }

                /**
                 * Sets the value of the wed property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setWed(final Boolean value) {
                    this.wed = value;
                }

                /**
                 * Gets the value of the thu property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isThu() {
                    return this.thu;
                }

                /**
                 * Sets the value of the thu property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setThu(final Boolean value) {
                    this.thu = value;
                }

                /**
                 * Gets the value of the fri property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isFri() {
                    return this.fri;
                }

                /**
                 * Sets the value of the fri property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setFri(final Boolean value) {
                    this.fri = value;
                }

                /**
                 * Gets the value of the sat property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSat() {
                    return this.sat;
                }

                /**
                 * Sets the value of the sat property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSat(final Boolean value) {
                    this.sat = value;
                }

                /**
                 * Gets the value of the sun property.
                 *
                 * @return possible object is
                 * {@link Boolean }
                 */
                @Override
                public Boolean isSun() {
                    return this.sun;
                }

                /**
                 * Sets the value of the sun property.
                 *
                 * @param value allowed object is
                 *              {@link Boolean }
                 */
                @Override
                public void setSun(final Boolean value) {
                    this.sun = value;
                }

            }

        }

    }


    /**
     * <p>Java class for anonymous complex type.
     *
     * <p>The following schema fragment specifies the expected content contained within this class.
     *
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="trigger_time" type="{http://www.w3.org/2001/XMLSchema}time" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "type",
            "triggerTime"
    })
    public static class TriggerImpl implements Trigger {
        // This is required. JAXB leaves it null if the element is missing, because no validation
        // happens in this class.
        @XmlElement(required = true)
        protected String               type;
        // The Java name triggerTime maps to the XML element trigger_time. The propOrder above must
        // use the Java field name, not the XML name.
        @XmlElement(name = "trigger_time")
        @XmlSchemaType(name = "time")
        protected XMLGregorianCalendar triggerTime;

        /**
         * Gets the value of the type property.
         *
         * @return possible object is
         * {@link String }
         */
        @Override
        public String getType() {
            return this.type;
        }

        /**
         * Sets the value of the type property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        @Override
        public void setType(final String value) {
            this.type = value;
        }

        /**
         * Gets the value of the triggerTime property.
         *
         * @return possible object is
         * {@link XMLGregorianCalendar }
         */
        @Override
        public XMLGregorianCalendar getTriggerTime() {
            // Returns the same mutable calendar that is held in the field. It is null when the
            // element was absent.
            return this.triggerTime;
        }

        /**
         * Sets the value of the triggerTime property.
         *
         * @param value allowed object is
         *              {@link XMLGregorianCalendar }
         */
        @Override
        public void setTriggerTime(final XMLGregorianCalendar value) {
            this.triggerTime = value;
        }

    }

}
