/*
 * Declares the accessor contract for a timed rule: an action, a trigger, a recurrence pattern, and
 * the rule's number, name, active flag and next schedule, each exposed as getter and setter pairs.
 * The recurrence holds one sub-object per pattern kind (single, daily, weekly, monthly and
 * yearly), plus a constraint window and exceptions. Getters typed Integer or Boolean can return
 * null, while int and boolean ones always yield a value. Dates and times are carried as
 * javax.xml.datatype.XMLGregorianCalendar values. No behaviour lives here, so what a setter stores
 * or checks depends on the implementing class.
 */
package amadeus.biz.replication.rest.code;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public interface Timerule {

	Timerule.Action getAction();

	void setAction(Timerule.Action value);

	Timerule.Trigger getTrigger();

	void setTrigger(Timerule.Trigger value);

	Timerule.Recurrence getRecurrence();

	void setRecurrence(Timerule.Recurrence value);

	/**
	 * Declared as primitive int, so it can never return null, unlike the Integer newnumber below.
	 */
	int getNumber();

	void setNumber(int value);

	Integer getNewnumber();

	void setNewnumber(Integer value);

	String getName();

	void setName(String value);

	boolean isActive();

	void setActive(boolean value);

	/**
	 * An XMLGregorianCalendar can leave its date, time or time-zone fields as
	 * DatatypeConstants.FIELD_UNDEFINED, so check those fields before converting the value with
	 * toGregorianCalendar.
	 */
	XMLGregorianCalendar getNextschedule();

	void setNextschedule(XMLGregorianCalendar value);

	// trigger
	public interface Trigger {
		/**
		 * The trigger type is a plain String with no enum behind it, so any check on allowed
		 * values has to happen outside this interface.
		 */
		String getType();

		void setType(String value);

		XMLGregorianCalendar getTriggerTime();

		void setTriggerTime(XMLGregorianCalendar value);
	}

	// recurrence
	public interface Recurrence {
		/**
		 * Each pattern kind has its own getter and setter, and nothing here stops several of them
		 * from being set at once, so code that reads a rule has to cope with more than one being
		 * non-null.
		 */
		Timerule.Recurrence.Single getSingle();

		void setSingle(Timerule.Recurrence.Single value);

		Timerule.Recurrence.Daily getDaily();

		void setDaily(Timerule.Recurrence.Daily value);

		Timerule.Recurrence.Weekly getWeekly();

		void setWeekly(Timerule.Recurrence.Weekly value);

		Timerule.Recurrence.Monthly getMonthly();

		void setMonthly(Timerule.Recurrence.Monthly value);

		Timerule.Recurrence.Yearly getYearly();

		void setYearly(Timerule.Recurrence.Yearly value);

		Timerule.Recurrence.Constraint getConstraint();

		void setConstraint(Timerule.Recurrence.Constraint value);

		/**
		 * Inside Recurrence the simple name Exception refers to the nested interface below, not
		 * java.lang.Exception, so code in this scope that needs the standard class must write
		 * java.lang.Exception in full.
		 */
		Timerule.Recurrence.Exception getException();

		void setException(Timerule.Recurrence.Exception value);

		// single
		public interface Single {
		}

		// daily
		public interface Daily {
			Integer getDelta();

			void setDelta(Integer value);

			/**
			 * Returns a Boolean wrapper, so using it directly in an if or with ! unboxes it and
			 * throws NullPointerException when the value is null; the same holds for every
			 * is-getter in the Weekdays, WeekOfMonth and MonthOfYear interfaces.
			 */
			Boolean isWorkdayOnly();

			void setWorkdayOnly(Boolean value);
		}

		// weekly
		public interface Weekly {
			Integer getDelta();

			void setDelta(Integer value);

			/**
			 * Weekly.Weekdays is a type of its own, separate from the Weekdays of Monthly, Yearly
			 * and Exception, so an object built for one setter does not fit the others unless its
			 * class implements several of these interfaces.
			 */
			Timerule.Recurrence.Weekly.Weekdays getWeekdays();

			void setWeekdays(Timerule.Recurrence.Weekly.Weekdays value);

			/**
			 * Seven nullable day flags, where null and false are distinct values, so code that
			 * copies flags should keep a null as null.
			 */
			public interface Weekdays {
				Boolean isMon();

				void setMon(Boolean value);

				Boolean isTue();

				void setTue(Boolean value);

				Boolean isWed();

				void setWed(Boolean value);

				Boolean isThu();

				void setThu(Boolean value);

				Boolean isFri();

				void setFri(Boolean value);

				Boolean isSat();

				void setSat(Boolean value);

				Boolean isSun();

				void setSun(Boolean value);
			}
		}

		// monthly
		public interface Monthly {
			Integer getDelta();

			void setDelta(Integer value);

			/**
			 * A nullable Integer, and this interface enforces no range for the day.
			 */
			Integer getDayOfMonth();

			void setDayOfMonth(Integer value);

			Timerule.Recurrence.Monthly.Weekdays getWeekdays();

			void setWeekdays(Timerule.Recurrence.Monthly.Weekdays value);

			Timerule.Recurrence.Monthly.WeekOfMonth getWeekOfMonth();

			void setWeekOfMonth(Timerule.Recurrence.Monthly.WeekOfMonth value);

			public interface Weekdays {
				Boolean isMon();

				void setMon(Boolean value);

				Boolean isTue();

				void setTue(Boolean value);

				Boolean isWed();

				void setWed(Boolean value);

				Boolean isThu();

				void setThu(Boolean value);

				Boolean isFri();

				void setFri(Boolean value);

				Boolean isSat();

				void setSat(Boolean value);

				Boolean isSun();

				void setSun(Boolean value);
			}

			/**
			 * Five flags, first to fourth plus last, each nullable like the weekday flags.
			 */
			public interface WeekOfMonth {
				Boolean isFirst();

				void setFirst(Boolean value);

				Boolean isSecond();

				void setSecond(Boolean value);

				Boolean isThird();

				void setThird(Boolean value);

				Boolean isFourth();

				void setFourth(Boolean value);

				Boolean isLast();

				void setLast(Boolean value);
			}
		}

		// yearly
		public interface Yearly {
			Integer getDelta();

			void setDelta(Integer value);

			Integer getDayOfMonth();

			void setDayOfMonth(Integer value);

			Timerule.Recurrence.Yearly.Weekdays getWeekdays();

			void setWeekdays(Timerule.Recurrence.Yearly.Weekdays value);

			Timerule.Recurrence.Yearly.WeekOfMonth getWeekOfMonth();

			void setWeekOfMonth(Timerule.Recurrence.Yearly.WeekOfMonth value);

			/**
			 * Twelve nullable month flags, declared only under Yearly.
			 */
			Timerule.Recurrence.Yearly.MonthOfYear getMonthOfYear();

			void setMonthOfYear(Timerule.Recurrence.Yearly.MonthOfYear value);

			public interface Weekdays {
				Boolean isMon();

				void setMon(Boolean value);

				Boolean isTue();

				void setTue(Boolean value);

				Boolean isWed();

				void setWed(Boolean value);

				Boolean isThu();

				void setThu(Boolean value);

				Boolean isFri();

				void setFri(Boolean value);

				Boolean isSat();

				void setSat(Boolean value);

				Boolean isSun();

				void setSun(Boolean value);
			}

			public interface WeekOfMonth {
				Boolean isFirst();

				void setFirst(Boolean value);

				Boolean isSecond();

				void setSecond(Boolean value);

				Boolean isThird();

				void setThird(Boolean value);

				Boolean isFourth();

				void setFourth(Boolean value);

				Boolean isLast();

				void setLast(Boolean value);
			}

			public interface MonthOfYear {
				Boolean isJan();

				void setJan(Boolean value);

				Boolean isFeb();

				void setFeb(Boolean value);

				Boolean isMar();

				void setMar(Boolean value);

				Boolean isApr();

				void setApr(Boolean value);

				Boolean isMay();

				void setMay(Boolean value);

				Boolean isJun();

				void setJun(Boolean value);

				Boolean isJul();

				void setJul(Boolean value);

				Boolean isAug();

				void setAug(Boolean value);

				Boolean isSep();

				void setSep(Boolean value);

				Boolean isOct();

				void setOct(Boolean value);

				Boolean isNov();

				void setNov(Boolean value);

				Boolean isDec();

				void setDec(Boolean value);
			}
		}

		// constraint
		public interface Constraint {
			/**
			 * The date and the time of each bound are separate values; combining a date with its
			 * time is left to the caller or the implementation.
			 */
			XMLGregorianCalendar getStartdate();

			void setStartdate(XMLGregorianCalendar value);

			XMLGregorianCalendar getStarttime();

			void setStarttime(XMLGregorianCalendar value);

			XMLGregorianCalendar getEnddate();

			void setEnddate(XMLGregorianCalendar value);

			XMLGregorianCalendar getEndtime();

			void setEndtime(XMLGregorianCalendar value);

			/**
			 * A nullable Integer, so null here is distinct from zero.
			 */
			Integer getNumberOfOccurrences();

			void setNumberOfOccurrences(Integer value);
		}

		// exception
		public interface Exception {
			Timerule.Recurrence.Exception.Weekdays getWeekdays();

			void setWeekdays(Timerule.Recurrence.Exception.Weekdays value);

			Timerule.Recurrence.Exception.Fixed getFixed();

			void setFixed(Timerule.Recurrence.Exception.Fixed value);

			public interface Weekdays {
				Boolean isMon();

				void setMon(Boolean value);

				Boolean isTue();

				void setTue(Boolean value);

				Boolean isWed();

				void setWed(Boolean value);

				Boolean isThu();

				void setThu(Boolean value);

				Boolean isFri();

				void setFri(Boolean value);

				Boolean isSat();

				void setSat(Boolean value);

				Boolean isSun();

				void setSun(Boolean value);
			}

			public interface Fixed {
				/**
				 * Only a getter is declared, so any change to the fixed dates has to go through
				 * the returned list, and only works if the implementation returns a modifiable
				 * one.
				 */
				List<XMLGregorianCalendar> getDate();
			}
		}
	}

	// action
	public interface Action {
		String getTarget();

		void setTarget(String value);

		int getNumber();

		void setNumber(int value);

		String getParameter();

		void setParameter(String value);

		String getValue();

		void setValue(String value);
	}
}
